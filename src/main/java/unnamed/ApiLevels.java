/*
 * Reports whether the device runs API level 26 or newer by reading Build.VERSION.SDK_INT.
 */
package unnamed;

import android.os.Build;

/** Platform level checks. */
public final class ApiLevels {
    private ApiLevels() {
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
