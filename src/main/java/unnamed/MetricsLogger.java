/*
 * Static helpers that write warnings under one fixed tag: log writes text as given, event logs and
 * then throws, noBranchMatched logs a fixed marker.
 */
package unnamed;

import android.util.Log;

/**
 * Reports a failure that the caller goes on from: each member writes a warning to Android's log
 * and returns.
 */
public final class MetricsLogger {
    private static final String TAG = "ObvoroMetrics";

    private MetricsLogger() {
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }

    /** An event whose caller stops there: it is logged and thrown as IllegalStateException(name). */
    public static void event(String name) {
        log(name);
        // The name is logged before the throw, so it stays in the log even if a caller catches the
        // exception.
        throw new IllegalStateException(name);
    }

    /** A when without a matching branch; the caller returns its fallback. */
    public static void noBranchMatched() {
        log("no_when_branch_matched");
    }
}
