/*
 * Checks the rules behind the system-facing surfaces. These are what a quick-settings tap does and
 * which notification actions each phase shows. They also cover how a snapshot maps to a widget
 * state, how WidgetUpdateThrottle spaces renders, and how ObvoroAppIntents stamps and checks its
 * own intents. Apart from the intent test, which needs the application context, each rule is
 * called directly with hand-built states.
 */
package com.obvoro.client.tunnel

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    /**
     * Desired state CONNECTED with an empty JSON bundle.
     */
    private val connected = PersistedTunnelState(DesiredTunnelState.CONNECTED, "{}")

    @Test
    fun tapTargetsAndNotificationActionsPerPhase() {
        val tap = TunnelShadeDirectConnectPolicy::quickSettingsTap
        // A persisted CONNECTED state with no live phase taps to disconnect. An error phase turns
        // that into openApp. A live handshaking phase taps to disconnect even with nothing
        // persisted.
        assertEquals(TunnelQuickSettingsTapTarget.disconnect, tap(connected, true, null, 0L))
        assertEquals(TunnelQuickSettingsTapTarget.openApp, tap(PersistedTunnelState(), true, null, 0L))
        assertEquals(TunnelQuickSettingsTapTarget.openApp, tap(connected, true, TunnelPhase.error, 0L))
        assertEquals(TunnelQuickSettingsTapTarget.disconnect, tap(PersistedTunnelState(), false, TunnelPhase.handshaking, 0L))
        // The third argument is the action offered when there is no snapshot.
        val actions = { snapshot: TunnelSnapshot? -> TunnelNotificationActionPolicy.actionsFor(snapshot, null, TunnelNotificationQuickAction.connectInApp) }
        assertEquals(listOf(TunnelNotificationQuickAction.disconnect, TunnelNotificationQuickAction.pause), actions(TunnelSnapshot(TunnelPhase.connected)))
        // Only a plain connected phase offers pause. Degraded, or connected under
        // os_lockdown_active, offers disconnect alone, and idle with pauseUntilEpochMs set offers
        // resume.
        assertEquals(listOf(TunnelNotificationQuickAction.disconnect), actions(TunnelSnapshot(TunnelPhase.degraded)))
        assertEquals(listOf(TunnelNotificationQuickAction.disconnect), actions(TunnelSnapshot(TunnelPhase.connected, protectionReasonCode = "os_lockdown_active")))
        assertEquals(listOf(TunnelNotificationQuickAction.resume), actions(TunnelSnapshot(TunnelPhase.idle, pauseUntilEpochMs = 5L)))
        assertEquals(listOf(TunnelNotificationQuickAction.connectInApp), actions(null))
    }

    @Test
    fun widgetStateMapping() {
        val map = { snapshot: TunnelSnapshot?, session: Boolean -> ObvoroWidgetStateMapper.map(snapshot, session) }
        // No session maps to SignedOut whatever the phase, and a pause deadline takes precedence
        // over connected.
        assertEquals(ObvoroWidgetState.SignedOut, map(TunnelSnapshot(TunnelPhase.connected), false))
        assertEquals(ObvoroWidgetState.Paused(9L), map(TunnelSnapshot(TunnelPhase.connected, pauseUntilEpochMs = 9L), true))
        // lockdownEnabled removes the pause option from the connected widget.
        assertEquals(ObvoroWidgetState.Connected(null, canPause = false), map(TunnelSnapshot(TunnelPhase.connected, lockdownEnabled = true), true))
        assertEquals(ObvoroWidgetState.Connecting, map(TunnelSnapshot(TunnelPhase.handshaking), true))
        // network_unavailable in the error phase maps to waiting rather than the generic error
        // state.
        assertEquals(ObvoroWidgetState.WaitingForNetwork(degraded = false), map(TunnelSnapshot(TunnelPhase.error, lastErrorCode = "network_unavailable"), true))
        assertEquals(ObvoroWidgetState.Error, map(TunnelSnapshot(TunnelPhase.error, lastErrorCode = "runtime_bundle_invalid"), true))
        assertEquals(ObvoroWidgetState.Disconnected, map(null, true))
    }

    // Bursts collapse behind one trailing render; an immediate request always renders.
    @Test
    fun widgetThrottle() {
        var now = 1_000L
        val scheduled = mutableListOf<Pair<Long, () -> Unit>>()
        val rendered = mutableListOf<String>()
        // Time and scheduling are injected, so the test moves now forward by hand and runs the
        // scheduled action itself.
        val throttle = WidgetUpdateThrottle<String>({ now }, { delay, action -> scheduled += delay to action }, { rendered += it })
        // The first request renders at once. b and c arrive 100 ms later and collapse into one
        // render scheduled with a 200 ms delay, which draws only the newest, c.
        throttle.request("a")
        now += 100
        throttle.request("b")
        throttle.request("c")
        assertEquals(listOf("a"), rendered)
        assertEquals(listOf(200L), scheduled.map { it.first })
        scheduled.single().second()
        assertEquals(listOf("a", "c"), rendered)
        // immediate skips the wait and renders even a value equal to the last one.
        throttle.request("c", immediate = true)
        assertEquals(listOf("a", "c", "c"), rendered)
    }

    // Quick-connect, routing-mode and action extras count only with the app's own stamp.
    @Test
    fun appIntentStamps() {
        val context = RuntimeEnvironment.getApplication()
        val intents = ObvoroAppIntents.INSTANCE
        val stamped = intents.quickConnectLaunchIntent(context)
        // A stamp works once: the same intent fails a second consume.
        assertTrue(intents.consumeQuickConnectStamp(stamped))
        assertFalse(intents.consumeQuickConnectStamp(stamped))
        val forged = Intent().putExtra(ObvoroAppIntents.EXTRA_OPEN_CONNECT, true).putExtra("obvoro.intent.AUTH_STAMP", "forged")
        // An open-connect extra with a stamp the app did not issue is refused.
        assertFalse(intents.consumeQuickConnectStamp(forged))
        val routed = Intent().also { intents.stampRoutingMode(context, it, "full") }
        assertEquals("full", intents.consumeRoutingModeStamp(routed))
        // A routing-mode extra without a stamp gives null.
        assertNull(intents.consumeRoutingModeStamp(Intent().putExtra(ObvoroAppIntents.EXTRA_ROUTING_MODE, "full")))
        val action = Intent().also { intents.stampConnectionAction(context, it, ObvoroConnectionAction.disconnect) }
        // The connection action is checked with the context, as it was stamped.
        assertEquals(ObvoroConnectionAction.disconnect, intents.consumeConnectionAction(context, action))
    }
}
