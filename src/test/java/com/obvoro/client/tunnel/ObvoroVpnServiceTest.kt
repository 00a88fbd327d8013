/*
 * Drives ObvoroVpnService through its AIDL binder and start intents, with a client callback
 * collecting every snapshot the service pushes. setUp installs the key store and trusts
 * TestSigning's key under "test-key". It also writes a reconnect-authority file naming session-1
 * and binding b-1, which bundle() repeats so signed bundles get through admission. Each test calls
 * settle before reading snapshots so service work can finish. tearDown restores the installed
 * pins, because setTrusted changes the shared RuntimeSigningPins instance.
 */
package com.obvoro.client.tunnel

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.RemoteException
import java.io.File
import keystore.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ObvoroVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val signing = TestSigning()
    private lateinit var controller: ServiceController<ObvoroVpnService>
    private lateinit var binder: IObvoroTunnelService
    /**
     * Filled in order by onSnapshotChanged, so last() is the newest state the client saw.
     */
    private val snapshots = mutableListOf<TunnelSnapshot>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Only bundles signed with this key pass the authenticity check.
        RuntimeSigningPins.INSTANCE.setTrusted(mapOf("test-key" to signing.publicKey))
        // Written before the service is created, so it is present when the service starts. Its
        // binding b-1 matches native_session_binding in bundle().
        File(app.filesDir, NativeReconnectAuthority.FILE_NAME).writeText(JSONObject().put("session_id", "session-1").put("binding", "b-1").toString())
        controller = Robolectric.buildService(ObvoroVpnService::class.java).create()
        // Wraps onBind's IBinder with asInterface and calls through that interface, as a client
        // would.
        binder = IObvoroTunnelService.Stub.asInterface(controller.get().onBind(Intent()))
        binder.setClientCallback(object : IObvoroTunnelEvents.Stub() {
            override fun onSnapshotChanged(snapshot: Bundle) {
                snapshots += TunnelSnapshot.fromBundle(snapshot)
            }

            override fun onLogLine(line: String) {}
        })
    }

    @After
    fun tearDown() {
        // Puts the installed pins back so the trusted test key does not carry into other tests.
        RuntimeSigningPins.INSTANCE.restoreInstalled()
    }

    /**
     * Three rounds of a 150 ms sleep followed by a main-looper idle give the service's background
     * work time to post its results.
     */
    private fun settle() {
        repeat(3) {
            Thread.sleep(150)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Signs a minimal bundle bound to b-1 that expires far in the future. When startedAt is given
     * it is added as _obvoro_client_connect_started_at_ms, which the disconnect test sets just
     * before and after the disconnect epoch.
     */
    private fun bundle(startedAt: Long? = null) = signing.sign(
        JSONObject().put("schema", "obvoro.runtime.v1").put("native_session_binding", "b-1").put("protocol", "xray.reality")
            .put("expires_at", "2099-01-01T00:00:00Z").put("server", JSONObject().put("server_id", "srv-1"))
            .apply { startedAt?.let { put("_obvoro_client_connect_started_at_ms", it) } },
    ).toString()

    // A bound, signed bundle passes admission and authenticity; parse then meets the first commit's
    // blank single-line pattern, and the client gets the coordinator's error snapshot.
    @Test
    fun connectThroughTheBinderEndsInTheParseErrorSnapshot() {
        binder.connect(bundle())
        settle()
        val last = snapshots.last()
        assertEquals(TunnelPhase.error, last.phase)
        assertEquals("runtime_bundle_invalid", last.lastErrorCode)
        assertEquals("String field schema must be a safe single-line value", last.lastErrorMessage)
        // The binder's current snapshot equals the last one pushed to the callback.
        assertEquals(last, TunnelSnapshot.fromBundle(binder.snapshot))
        assertEquals("obvoro.diagnostics.v1", JSONObject(binder.exportDiagnostics()).getString("format"))
        // Another key's signature or an unbound bundle is refused at admission.
        binder.connect(signing.sign(JSONObject(bundle()).apply { remove("authenticity") }, with = signing.newKey()).toString())
        settle()
        assertEquals("runtime_bundle_rejected", snapshots.last().lastErrorCode)
    }

    // A native disconnect fences off a connect Dart started before it.
    @Test
    fun disconnectFencesOlderConnectsAndKeepsTheDesiredState() {
        controller.withIntent(ObvoroVpnService.createIntent(app, ObvoroVpnService.ACTION_DISCONNECT)).startCommand(0, 1)
        settle()
        // The disconnect stores both the epoch and DISCONNECTED as the desired state, and the
        // pushed snapshot carries the same epoch.
        val epoch = SharedPreferencesDesiredStateStore(app).load().latestNativeUserDisconnectEpochMs!!
        assertEquals(DesiredTunnelState.DISCONNECTED, SharedPreferencesDesiredStateStore(app).load().desiredState)
        assertEquals(epoch, snapshots.last().userDisconnectEpochMs)
        // A connect stamped 1 ms before the epoch is refused at once with a RemoteException. One
        // stamped 1 ms after is accepted and fails later, at parse.
        val refused = assertThrows(RemoteException::class.java) { binder.connect(bundle(startedAt = epoch - 1)) }
        assertEquals("Connect request was superseded by a native user disconnect", refused.message)
        binder.connect(bundle(startedAt = epoch + 1))
        settle()
        assertEquals("runtime_bundle_invalid", snapshots.last().lastErrorCode)
        binder.setKillSwitchEnabled(true)
        binder.forgetResumableRuntimeProfile()
        settle()
        // The kill switch setting is kept in the desired-state store.
        assertTrue(SharedPreferencesDesiredStateStore(app).load().killSwitchEnabled)
        // The failed first attempt is released while Dart still waits for it.
        assertTrue(binder.releaseFailedInitialAttempt(bundle(startedAt = epoch + 1)))
        // After the release the tunnel is back to idle.
        assertEquals(TunnelPhase.idle, TunnelSnapshot.fromBundle(binder.snapshot).phase)
    }

    @Test
    fun pauseRulesReachTheCallerAndThePauseIntentIsHandledOnTheCommandThread() {
        // Over the binder, pause validation errors come back as exceptions whose message is the
        // code.
        assertEquals("pause_reason_invalid", assertThrows(IllegalArgumentException::class.java) { binder.pause(15, "bored", null) }.message)
        assertEquals("pause_no_active_session", assertThrows(IllegalStateException::class.java) { binder.pause(15, "manual", null) }.message)
        // From the notification the same refusal is only logged; the service stays up in the foreground.
        controller.withIntent(ObvoroVpnService.createIntent(app, ObvoroVpnService.ACTION_PAUSE).putExtra(ObvoroVpnService.EXTRA_PAUSE_MINUTES, 15L)).startCommand(0, 2)
        settle()
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        // resume with nothing paused does not throw.
        binder.resume()
    }

    // Boot: the receiver records its decision and starts the service, which restores the saved state.
    @Test
    fun bootRestoreRecordsTheDecisionAndStartsTheService() {
        // A saved CONNECTED state with a bundle is what leads the receiver to decide "restore".
        SharedPreferencesDesiredStateStore(app).save(PersistedTunnelState(DesiredTunnelState.CONNECTED, bundle()))
        TunnelBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val event = SharedPreferencesBootRestoreEventStore(app).load()
        assertEquals("restore", event.decision)
        val start = shadowOf(app).nextStartedService
        assertEquals(ObvoroVpnService.ACTION_RESTORE_DESIRED_STATE, start.action)
        // The start intent is handed to the service directly. It restores the saved bundle, which
        // then fails parsing just like a direct connect.
        controller.withIntent(start).startCommand(0, 3)
        settle()
        assertEquals("runtime_bundle_invalid", snapshots.last().lastErrorCode)
    }

    // Revoked while consent stands means another VPN took over; with consent gone, permission is needed.
    @Test
    fun revokeAndDestroyStopTheTunnel() {
        // Consent still stands for this first revoke, which is reported as vpn_preempted.
        controller.get().onRevoke()
        settle()
        assertEquals("vpn_preempted", TunnelSnapshot.fromBundle(binder.snapshot).lastErrorCode)
        // Setting the op to MODE_IGNORED takes consent away before the second revoke.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:activate_vpn", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        controller.get().onRevoke()
        settle()
        assertEquals(TunnelPhase.permissionRequired, TunnelSnapshot.fromBundle(binder.snapshot).phase)
        // A revoke without consent also stores DISCONNECTED as the desired state.
        assertEquals(DesiredTunnelState.DISCONNECTED, SharedPreferencesDesiredStateStore(app).load().desiredState)
        controller.destroy()
        // destroy takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }
}
