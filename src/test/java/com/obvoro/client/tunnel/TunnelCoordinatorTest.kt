/*
 * Drives a TunnelCoordinator directly, with every collaborator replaced by a lambda or small
 * object the test controls. nowMs feeds both the coordinator's clock and the in-memory engine
 * runtime, lockdown feeds the policy status, and admitted feeds the admission check, so a test
 * changes one field and calls the coordinator. Each snapshot is seen twice: through the sink
 * passed first to the constructor, collected in sunk, and through the client callback, collected
 * in received. Retries are never run, and pause wake-ups are only recorded in wakeups.
 */
package com.obvoro.client.tunnel

import android.content.Context
import android.os.Bundle
import com.obvoro.client.tunnel.engine.DefaultEngineAdapterFactory
import com.obvoro.client.tunnel.engine.InMemoryXrayRuntime
import com.obvoro.client.tunnel.engine.UnsupportedAmneziaBackend
import java.util.concurrent.Executors
import keystore.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TunnelCoordinatorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var nowMs = 1_767_225_600_000L // 2026-01-01T00:00:00Z
    /**
     * Turns on both always-on and lockdown in the policy status the coordinator reads.
     */
    private var lockdown = false
    /**
     * Read by the admission lambda on every connect; false makes admission refuse the bundle.
     */
    private var admitted = true
    /**
     * Each time the coordinator schedules a pause wake-up is recorded here with its time.
     */
    private val wakeups = mutableListOf<Long?>()
    private val sunk = mutableListOf<TunnelSnapshot>()
    private val received = mutableListOf<TunnelSnapshot>()
    private lateinit var store: SharedPreferencesDesiredStateStore
    private lateinit var coordinator: TunnelCoordinator

    /**
     * Scheduling does nothing, so no retry ever runs during a test and each call's outcome is
     * final.
     */
    private val noRetries = object : RetryScheduler {
        override fun cancelAll() {}
        override fun schedule(delayMs: Long, action: Function0<Any?>) {}
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        store = SharedPreferencesDesiredStateStore(context, { true })
        coordinator = TunnelCoordinator(
            { snapshot -> sunk += snapshot },
            store,
            { TunnelPolicyStatus(alwaysOnEnabled = lockdown, lockdownEnabled = lockdown) },
            noRetries,
            { null },
            { admitted },
            { true },
            { _, fresh -> fresh },
            Clock { nowMs },
            killProcess = {},
            handoffRestartScheduler = ImmediateHandoffRestartScheduler.INSTANCE,
            nativeProtocolLoadTracker = InMemoryNativeProtocolLoadTracker(),
            bootRestoreEventStore = NoOpBootRestoreEventStore.INSTANCE,
            packageName = context.packageName,
            engineAdapterFactory = DefaultEngineAdapterFactory(InMemoryXrayRuntime { nowMs }, null, UnsupportedAmneziaBackend()),
            connectedProofExecutor = Executors.newSingleThreadExecutor(),
            pauseRetryScheduler = noRetries,
            schedulePauseWakeup = { wakeups += it },
            recordPause = { _, _ -> },
        )
        // Snapshots sent to the client arrive as Bundles and are turned back into TunnelSnapshot,
        // so what is compared is what a client would read.
        coordinator.setClientCallback(object : IObvoroTunnelEvents.Stub() {
            override fun onSnapshotChanged(snapshot: Bundle) {
                received += TunnelSnapshot.fromBundle(snapshot)
            }

            override fun onLogLine(line: String) {}
        })
    }

    /**
     * Issued at nowMs and by default expiring a day later; the server object carries only an id.
     */
    private fun bundleJson(expiresAt: String = "2026-01-02T00:00:00Z") = JSONObject()
        .put("schema", "obvoro.runtime.v1").put("session_id", "s-1").put("protocol", "xray.reality")
        .put("issued_at", "2026-01-01T00:00:00Z").put("expires_at", expiresAt)
        .put("server", JSONObject().put("server_id", "srv-1")).toString()

    // Parse meets the first commit's blank single-line pattern, so the client gets the error
    // snapshot that the coordinator builds from that failure.
    @Test
    fun connectEndsInTheParseErrorSnapshot() {
        coordinator.connect(bundleJson())
        val last = received.last()
        assertEquals(TunnelPhase.error, last.phase)
        assertEquals("runtime_bundle_invalid", last.lastErrorCode)
        assertEquals("String field schema must be a safe single-line value", last.lastErrorMessage)
        // The snapshot before the error shows the resolving phase, so the client saw the attempt
        // begin.
        assertEquals(TunnelPhase.resolvingRuntimeBundle, received[received.size - 2].phase)
        // The sink and the client end on the same snapshot.
        assertEquals(last, sunk.last())
    }

    @Test
    fun admissionExpiryAndValidationFailuresHaveTheirOwnCodes() {
        // Refused at admission before anything else is checked.
        admitted = false
        coordinator.connect(bundleJson())
        assertEquals("runtime_bundle_rejected", coordinator.snapshot().lastErrorCode)
        admitted = true
        // An expiry before issued_at and before nowMs gets the expired code, not the invalid one.
        coordinator.connect(bundleJson(expiresAt = "2025-01-01T00:00:00Z"))
        assertEquals("runtime_bundle_expired", coordinator.snapshot().lastErrorCode)
        // A bundle with only an unsupported schema reports the schema in the message.
        coordinator.connect(JSONObject().put("schema", "obvoro.runtime.v0").toString())
        assertEquals("Unsupported runtime bundle schema obvoro.runtime.v0", coordinator.snapshot().lastErrorMessage)
    }

    @Test
    fun pauseRulesRefuseWithTheirCodes() {
        // Refusals are thrown as RuntimeException with the code as the message; this returns that
        // message.
        fun code(block: () -> Unit) = assertThrows(RuntimeException::class.java) { block() }.message
        // 15 minutes passes the duration rule while 7 does not, so the later lines use 15.
        assertEquals("pause_duration_invalid", code { coordinator.pause(7, "manual", null) })
        assertEquals("pause_reason_invalid", code { coordinator.pause(15, "bored", null) })
        assertEquals("pause_host_invalid", code { coordinator.pause(15, "captive_portal", "-bad-.example") })
        // Mixed case and a trailing dot pass the host rule; the refusal is only that no session is
        // active.
        assertEquals("pause_no_active_session", code { coordinator.pause(15, "captive_portal", "Portal.Example.") })
        lockdown = true
        // With lockdown on, even a valid manual pause is refused with its own code.
        assertEquals("pause_lockdown_active", code { coordinator.pause(15, "manual", null) })
    }

    @Test
    fun disconnectKillSwitchAndForgetAreKeptInTheDesiredState() {
        // Both the active and the reusable bundle are stored, so the test can tell which one
        // disconnect keeps.
        store.save(store.load().copy(desiredState = DesiredTunnelState.CONNECTED, runtimeBundleJson = bundleJson(), reusableRuntimeBundleJson = bundleJson()))
        coordinator.setKillSwitchEnabled(true)
        assertTrue(store.load().killSwitchEnabled)
        // The time passed to disconnect is the one reported as userDisconnectEpochMs.
        coordinator.disconnect(nowMs)
        assertEquals(DesiredTunnelState.DISCONNECTED, store.load().desiredState)
        assertEquals(TunnelPhase.idle, received.last().phase)
        assertEquals(nowMs, received.last().userDisconnectEpochMs)
        // Disconnect keeps the reusable bundle, so a later reconnect can use it.
        assertEquals(bundleJson(), store.load().reusableRuntimeBundleJson)
        coordinator.forgetReusableRuntimeProfile()
        // Forgetting clears the reusable bundle and the active one.
        assertNull(store.load().reusableRuntimeBundleJson)
        assertNull(store.load().runtimeBundleJson)
    }

    // A saved pause still in the future is restored as a wake-up, not a connect; revocation
    // without consent asks for permission again.
    @Test
    fun restoreKeepsAPauseAndRevocationAsksForPermission() {
        store.save(store.load().copy(desiredState = DesiredTunnelState.CONNECTED, runtimeBundleJson = bundleJson(), pauseUntilEpochMs = nowMs + 60_000))
        coordinator.restoreDesiredState()
        // Exactly one wake-up is scheduled, at the saved pause end, and no connect is started.
        assertEquals(listOf<Long?>(nowMs + 60_000), wakeups)
        assertEquals(nowMs + 60_000, coordinator.snapshot().pauseUntilEpochMs)
        coordinator.resume()
        // Resume clears the stored pause even though the reconnect that follows fails.
        assertNull(store.load().pauseUntilEpochMs)
        // The saved bundle is the same one the first test saw fail parsing, so resuming ends in
        // runtime_bundle_invalid.
        assertEquals("runtime_bundle_invalid", coordinator.snapshot().lastErrorCode)
        coordinator.onSystemRevoked(consentStillGranted = false)
        assertEquals(TunnelPhase.permissionRequired, coordinator.snapshot().phase)
        val diagnostics = JSONObject(coordinator.exportDiagnostics())
        // The exported diagnostics are JSON carrying a format field.
        assertEquals("obvoro.diagnostics.v1", diagnostics.getString("format"))
    }
}
