/*
 * Calls Window.setDecorFitsSystemWindows only on API 30 and above, where the method exists; on
 * older versions it does nothing.
 */
package unnamed;

import android.os.Build;
import android.view.Window;

/** Whether the window's decor fits the system windows. */
public final class WindowFits {
    private WindowFits() {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(fits);
        }
    }
}
