/*
 * Pins down two pure policies: the key under which a pause is recorded, and the reconnect delay
 * with its retry window. Both run without Android, so plain JUnit is enough.
 */
package com.obvoro.client.tunnel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class TunnelPolicyTest {
    @Test
    fun pauseHistoryKeyNormalisesTheHostAndRejectsBadInput() {
        val policy = PausePolicy.INSTANCE
        // The host is trimmed, lower-cased and stripped of its trailing dot before it is joined to
        // the reason with a bar.
        assertEquals("manual|example.com", policy.historyKey("manual", " Example.COM. "))
        assertEquals("local_network|", policy.historyKey("local_network", "  "))
        assertEquals("pause_reason_invalid", assertThrows(IllegalArgumentException::class.java) { policy.historyKey("bored", null) }.message)
        for (host in listOf("bad_host.com", "-lead.com", "trail-.com", "a..b", "host/path", "[::1]")) {
            assertEquals(host, "pause_host_invalid", assertThrows(IllegalArgumentException::class.java) { policy.historyKey("manual", host) }.message)
        }
        // Only these three values are offered as pause durations.
        assertEquals(setOf(5L, 15L, 60L), policy.durations)
    }

    @Test
    fun backoffDoublesWithJitterWithinItsBoundsAndEndsWithTheWindow() {
        // Base 1000 ms, cap 8000 ms, window 60000 ms; a jitter source fixed at 0.5 leaves the
        // doubled delay unchanged.
        val centred = ReconnectBackoffPolicy(1_000, 8_000, 60_000) { 0.5 }
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 8_000L), (0..4).map(centred::nextDelayMs))
        // At full jitter, attempt 1 gives 2000 × 1.1 = 2200, a ten percent spread above the
        // centre.
        assertEquals(2_200L, ReconnectBackoffPolicy(1_000, 8_000, 60_000) { 1.0 }.nextDelayMs(1))
        // The jitter source is clamped to [0, 1], and the delay never drops below the base.
        assertEquals(1_000L, ReconnectBackoffPolicy(1_000, 8_000, 60_000) { -5.0 }.nextDelayMs(0))
        // Started at 0 and now at 59999, the window is still open, so attempt 1 retries after 2000
        // ms; at exactly 60000 it is closed.
        assertEquals(RetryDecision(true, 2_000L), centred.decide(0L, 59_999L, 1))
        assertFalse(centred.decide(0L, 60_000L, 1).shouldRetry)
        // With no start time the window does not apply, so even a far-off now still retries.
        assertEquals(RetryDecision(true, 1_000L), centred.decide(null, 1_000_000L, 0))
    }
}
