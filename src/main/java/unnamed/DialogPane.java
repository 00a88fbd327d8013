/*
 * An abstract base with a flag for showing a dialog and the Dialog itself; subclasses supply
 * requireView.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

/** A dialog fragment: whether it shows a dialog, the dialog and its view. */
public abstract class DialogPane {
    public boolean showsDialog;
    public Dialog dialog;

    public abstract View requireView();
}
