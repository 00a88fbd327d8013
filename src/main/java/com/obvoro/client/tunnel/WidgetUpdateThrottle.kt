/*
 * Limits render calls to roughly one per intervalMs. The first request renders at once. Later
 * requests inside the window schedule a single delayed flush, which renders whatever value is
 * latest when it fires. Immediate requests bypass the window and force a render even for an
 * unchanged value. The fields are guarded by the instance monitor, and the scheduled callback
 * re-acquires that monitor.
 */
package com.obvoro.client.tunnel

/** Coalesces bursty widget renders behind one trailing update. */
class WidgetUpdateThrottle<T>(
    private val nowMs: () -> Long,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val render: (T) -> Unit,
    private val intervalMs: Long = 300L,
) {
    private var latest: T? = null
    private var rendered: T? = null
    private var lastRenderedMs: Long? = null
    private var scheduled = false

    @Synchronized
    fun request(value: T, immediate: Boolean = false) {
        // Duplicate non-immediate values are dropped, but an immediate request with the same value
        // still renders.
        if (!immediate && latest == value) return
        latest = value
        if (immediate) {
            flush(force = true)
            return
        }
        // While a flush is pending, only latest is updated; the pending callback renders it.
        if (scheduled) return

        val last = lastRenderedMs
        // With intervalMs 300 and a last render at 1000, a request at 1100 waits 200 ms, while a
        // request at 1400 gets 0 and renders now.
        val delay = if (last == null) 0L else (intervalMs - (nowMs() - last)).coerceAtLeast(0L)
        if (delay == 0L) {
            flush(force = false)
        } else {
            scheduled = true
            schedule(delay) {
                synchronized(this) {
                    scheduled = false
                    flush(force = false)
                }
            }
        }
    }

    private fun flush(force: Boolean = false) {
        val value = latest ?: return
        // Skips when latest already equals the rendered value, for example when a value changed
        // and changed back before the timer fired.
        if (!force && value == rendered) return
        render(value)
        rendered = value
        lastRenderedMs = nowMs()
    }
}
