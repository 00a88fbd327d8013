/*
 * Holds a fragment's argument Bundle, its back callback and its host activity. The host activity
 * stays null until it is assigned and is returned as stored.
 */
package unnamed;

import android.os.Bundle;

/** A fragment hosting Flutter: its arguments and back callback. */
public class HostFragment {
    public final Bundle arguments = new Bundle();
    public final BackCallback backCallback = new BackCallback();
    public FragmentHostActivity hostActivity;

    public FragmentHostActivity getHostActivity() {
        return hostActivity;
    }
}
