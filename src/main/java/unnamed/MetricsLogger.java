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

    public static void w(String message) {
        log(message);
    }

    public static void l(String message) {
        log(message);
    }

    public static void report(String message) {
        log(message);
    }

    /** An event whose caller stops there: it is logged and thrown as IllegalStateException(name). */
    public static void event(String name) {
        log(name);
        throw new IllegalStateException(name);
    }

    public static void fail(String message) {
        log(message);
    }

    /** A when without a matching branch; the caller returns its fallback. */
    public static void noBranchMatched() {
        log("no_when_branch_matched");
    }

    public static void unreachable() {
        noBranchMatched();
    }

    public static void record() {
        noBranchMatched();
    }
}
