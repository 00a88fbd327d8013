/*
 * Asks Android's Log whether the FragmentManager tag is loggable at a given level, for example
 * Log.DEBUG.
 */
package unnamed;

import android.util.Log;

/** The fragment manager's logging switch. */
public final class FragmentRegistry {
    private FragmentRegistry() {
    }

    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }
}
