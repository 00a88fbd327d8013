/*
 * Epoch milliseconds from the wall clock, which jumps if the device time changes.
 */
package com.obvoro.client.tunnel

/** The Clock that reads wall time. */
object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
