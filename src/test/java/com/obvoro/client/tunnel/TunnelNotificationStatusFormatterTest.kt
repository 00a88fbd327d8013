/*
 * Checks, against the app's real string resources under Robolectric, the notification text picked
 * for each tunnel phase and the fixed title. Degraded and error phases borrow the connecting and
 * disconnected texts, and a pause end time changes the text only in the idle phase.
 */
package com.obvoro.client.tunnel

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TunnelNotificationStatusFormatterTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun statusTextComesFromTheLinkedStringsByTheirRJavaIds() {
        val formatter = TunnelNotificationStatusFormatter.INSTANCE
        assertEquals("Connected", formatter.contentText(context, TunnelSnapshot(TunnelPhase.connected)))
        // Degraded has no text of its own and reads as connecting; error reads as disconnected.
        assertEquals("Connecting", formatter.contentText(context, TunnelSnapshot(TunnelPhase.degraded)))
        assertEquals("Disconnected", formatter.contentText(context, TunnelSnapshot(TunnelPhase.error)))
        // A pause end time counts only while idle; it then shows as a time in the paused text.
        assertEquals("Connected", formatter.contentText(context, TunnelSnapshot(TunnelPhase.connected, pauseUntilEpochMs = 0L)))
        val paused = formatter.contentText(context, TunnelSnapshot(TunnelPhase.idle, pauseUntilEpochMs = 0L))
        // Only the prefix is compared, because the rest is the end time formatted as text.
        assertEquals(true, paused.startsWith("Paused until "))
        assertEquals("Obvoro", formatter.contentTitle(context))
    }
}
