/*
 * Sends Pigeon calls through MainActivity's Flutter engine via DartHost and checks the replies and
 * the events sent back to Dart. It covers connect with consent, the control calls, quick-connect
 * intents, the Wi-Fi identity permission, the app inventory, and TunnelBridge with no service
 * bound. JUnit builds a new instance per test, so each test gets its own DartHost and closes it
 * afterwards.
 */
package com.obvoro.client.tunnel

import android.Manifest
import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityApiTest {
    private val host = DartHost()

    @After
    fun tearDown() = host.close()

    /**
     * Each onSnapshot message carries the snapshot as the first element of its decoded argument
     * list.
     */
    private fun snapshots() = host.received.filter { it.first == "TunnelEventApi.onSnapshot" }.map { (it.second as List<*>)[0] as TunnelSnapshot }

    // Without consent a connect is queued and consent is asked for; granted, it goes to the service,
    // whose admission refuses an unsigned bundle.
    @Test
    fun connectWaitsForConsentThenReachesTheService() {
        assertEquals(TunnelPermissionState(false, true, false), host.call("TunnelControlApi.getPermissionState")!![0])
        assertEquals(TunnelInstallStatus(true, true), host.call("TunnelControlApi.installStatus")!![0])
        // A bare schema is enough to start the consent flow, and the phase shows installingProfile
        // while consent is being asked.
        host.call("TunnelControlApi.connect", "{\"schema\":\"obvoro.runtime.v1\"}")
        assertEquals(TunnelPhase.installingProfile, snapshots().last().phase)
        // Refusing consent leaves the connect unsent and reports permissionRequired.
        host.answerConsent(false)
        assertEquals(TunnelPhase.permissionRequired, snapshots().last().phase)
        // This connect waits the same way. Granting consent hands it to the service, which rejects
        // the unsigned bundle.
        host.call("TunnelControlApi.connect", "{\"schema\":\"obvoro.runtime.v1\"}")
        host.answerConsent(true)
        assertEquals("runtime_bundle_rejected", snapshots().last().lastErrorCode)
        assertTrue(host.received.any { it.first == "TunnelEventApi.onLogLine" })
        assertEquals(TunnelPhase.error, (host.call("TunnelControlApi.getSnapshot")!![0] as TunnelSnapshot).phase)
    }

    @Test
    fun controlCallsAnswerWithValuesOrCodes() {
        // Errors reply as [code, message, details] and success as [value]. The reason is checked
        // before the session, so "bored" gives pause_reason_invalid while "manual" gets as far as
        // pause_no_active_session.
        assertEquals(listOf("pause_reason_invalid", null, null), host.call("TunnelControlApi.pause", 15L, "bored", null))
        assertEquals(listOf("pause_no_active_session", null, null), host.call("TunnelControlApi.pause", 15L, "manual", null))
        // A duration sent as a 32-bit int fails the Long cast and is answered as an error.
        assertEquals("ClassCastException", host.call("TunnelControlApi.pause", 15, "manual", null)!![0])
        assertEquals(listOf(null), host.call("TunnelControlApi.setKillSwitchEnabled", true))
        host.call("TunnelControlApi.disconnect")
        assertEquals(TunnelPhase.idle, snapshots().last().phase)
        // The public key must be the same on repeated calls.
        val key = host.call("TunnelControlApi.getOrCreateAwgClientPublicKey")!![0]
        assertEquals(key, host.call("TunnelControlApi.getOrCreateAwgClientPublicKey")!![0])
        assertEquals("android", JSONObject(host.call("TunnelControlApi.getPhysicalNetwork")!![0] as String).getString("platform"))
        assertEquals("obvoro.diagnostics.v1", JSONObject(host.call("TunnelControlApi.exportDiagnostics")!![0] as String).getString("format"))
        // With nothing connected, prepareForFailover answers false.
        assertEquals(listOf(false), host.call("TunnelControlApi.prepareForFailover"))
        // Only the action is checked, and this platform answers unsupported_platform.
        assertEquals("unsupported_platform", (host.call("TunnelControlApi.repairAppleNetworkExtension")!![0] as AppleNetworkExtensionRepairResult).action)
        // No initial attempt with that id exists, so nothing is released.
        assertEquals(listOf(false), host.call("AndroidInitialAttemptApi.releaseFailedInitialAttempt", "attempt-1"))
    }

    @Test
    fun quickConnectWifiPermissionAndAppInventory() {
        // Relaunching with the quick-connect intent makes the activity notify Dart. The
        // open-connect flag can then be consumed once, and a second consume returns false.
        host.relaunch(ObvoroAppIntents.INSTANCE.quickConnectLaunchIntent(host.app))
        assertTrue(host.received.any { it.first == "QuickConnectFlutterApi.onQuickConnectIntentAvailable" })
        assertEquals(listOf(true), host.call("QuickConnectHostApi.consumeOpenConnectIntent"))
        assertEquals(listOf(false), host.call("QuickConnectHostApi.consumeOpenConnectIntent"))
        // No routing mode is pending after a quick-connect launch.
        assertEquals(listOf(null), host.call("QuickConnectHostApi.peekPendingRoutingModeIntent"))

        assertEquals(listOf(true), host.call("WifiIdentityPermissionApi.openAppPermissionSettings"))
        // The request waits for Android's permission answer, then replies.
        assertNull(host.call("WifiIdentityPermissionApi.requestWifiIdentityPermission"))
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant is set on the app first and then delivered to the activity as a permission
        // result. 0 in grantResults is PERMISSION_GRANTED.
        host.activity.get().onRequestPermissionsResult(4102, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        // The reply only comes now, so it is read from lastReply rather than from a return value.
        assertEquals(listOf(WifiIdentityPermissionResult.GRANTED), host.lastReply)

        // installApp registers a launcher entry, so the inventory lists it with its label.
        host.installApp("com.example.notes", "Notes")
        val apps = host.call("AppInventoryApi.listLaunchableApps")!![0] as List<*>
        assertTrue(LaunchableAppInfo("com.example.notes", "Notes") in apps)
    }

    // Unbound, the bridge queues nothing to disconnect and maps pause failures to its own codes.
    @Test
    fun unboundBridgeRules() {
        // Built with no gateway, the state the bridge is in before binding to the service.
        val bridge = TunnelBridge(gateway = null)
        assertEquals("TunnelBridge is not bound to ObvoroVpnService", assertThrows(IllegalStateException::class.java) { bridge.disconnect() }.message)
        // pause and resume turn the unbound failure into FlutterError codes, while disconnect
        // throws IllegalStateException directly.
        assertEquals("pause_failed", assertThrows(FlutterError::class.java) { bridge.pause(15, "manual", null) }.code)
        assertEquals("pause_resume_failed", assertThrows(FlutterError::class.java) { bridge.resume() }.code)
        assertFalse(bridge.releaseFailedInitialAttempt("attempt-1"))
        // The snapshot is still answered locally, with no error code.
        assertNull(bridge.getSnapshot().lastErrorCode)
    }
}
