/*
 * Static helpers that log through android.util.Log under a shared tag prefix.
 */
package unnamed;

import android.util.Log;

/** The transport's log helper: tags are prefixed with TRuntime. */
public final class CctLogger {
    private CctLogger() {
    }

    public static String tagFor(String tag) {
        return "TRuntime." + tag;
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tagFor(tag), message, error);
    }

    public static void debug(String tag, String format, Object argument) {
        String fullTag = tagFor(tag);
        // The check uses the prefixed tag, and when debug logging is off for it the format string
        // is never built.
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, argument));
        }
    }
}
