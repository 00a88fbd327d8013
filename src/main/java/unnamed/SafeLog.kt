/*
 * Cleans session-refresh log text with three patterns kept on the refresh service, then logs it as
 * a warning under one tag.
 */
package unnamed

import android.util.Log
import com.obvoro.client.ObvoroSessionRefreshService

/** Session-refresh logging with bearer tokens, secret query values and secret fields scrubbed. */
object SafeLog {
    private const val TAG = "ObvoroSessionRefresh"

    /**
     * Runs three replacements in turn, each keeping group 1 of its match and putting <redacted> in
     * place of the rest; each pattern sees the text the earlier ones changed.
     */
    @JvmStatic
    fun scrub(message: String): String =
        message
            .replace(ObvoroSessionRefreshService.BEARER_TOKEN_PATTERN, "$1<redacted>")
            .replace(ObvoroSessionRefreshService.SENSITIVE_QUERY_PATTERN, "$1<redacted>")
            .replace(ObvoroSessionRefreshService.SENSITIVE_FIELD_PATTERN, "$1<redacted>")

    /** Logs the scrubbed message with the error's class name only, never its message. */
    @JvmStatic
    fun e(message: String, error: Throwable) {
        Log.w(TAG, scrub(message) + " (" + error.javaClass.simpleName + ")")
    }
}
