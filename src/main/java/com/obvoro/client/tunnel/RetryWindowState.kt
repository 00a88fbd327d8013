package com.obvoro.client.tunnel

/**
 * Immutable retry-window state. `startedAtMs` is null until the first
 * failure has been recorded.
 */
data class RetryWindowState(
    val startedAtMs: Long? = null,
    val attempt: Int = 0,
) {
    /**
     * Records one more failure, opening the window at [nowMs] if it has not
     * been started yet.
     */
    fun advance(nowMs: Long): RetryWindowState = copy(
        startedAtMs = startedAtMs ?: nowMs,
        attempt = attempt + 1,
    )

    /** Returns a fresh state with no window started. */
    fun reset(): RetryWindowState = RetryWindowState()
}
