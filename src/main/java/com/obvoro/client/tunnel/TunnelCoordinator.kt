/*
 * Turns connect, pause and disconnect commands into engine lifecycles while keeping three things
 * in step: the in-memory NativeTunnelState, the persisted desired state that restoreDesiredState
 * uses to rebuild a session, and the published snapshot. Every state change goes through update,
 * which swaps the state under the lock and pushes a normalized snapshot to the notification and
 * the client callback. Faults flow through handleFault, which either schedules another connect on
 * retryScheduler or ends in fail. engineGeneration ties background proof results to the engine
 * that produced them.
 */
package com.obvoro.client.tunnel

import android.os.Bundle
import android.os.RemoteException
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.config.RuntimeBundleException
import com.obvoro.client.tunnel.engine.ConnectedSessionProofRequest
import com.obvoro.client.tunnel.engine.EngineAdapter
import com.obvoro.client.tunnel.engine.EngineAdapterFactory
import com.obvoro.client.tunnel.engine.EngineStartException
import java.time.Instant
import java.util.concurrent.ExecutorService

/**
 * Owns the tunnel session: admits and parses runtime bundles, starts the engine that the factory
 * picks, keeps the desired state, retries transient faults with backoff, pauses and resumes, and
 * publishes every change as a snapshot to the notification and the client callback. Every member is
 * called on the service's command thread, except the snapshot readers and setClientCallback.
 */
class TunnelCoordinator(
    private val notificationSink: TunnelNotificationSink,
    private val desiredStateStore: DesiredStateStore,
    private val policyStatusProvider: TunnelPolicyStatusProvider,
    private val retryScheduler: RetryScheduler,
    private val refreshRequester: RuntimeBundleRefreshRequester,
    private val admitRuntimeBundle: (String?) -> Boolean,
    private val reconnectAllowed: (String?) -> Boolean,
    private val bindRefresh: (String, String) -> String?,
    private val clock: Clock,
    private val killProcess: () -> Unit,
    private val handoffRestartScheduler: HandoffRestartScheduler,
    private val nativeProtocolLoadTracker: NativeProtocolLoadTracker,
    private val bootRestoreEventStore: BootRestoreEventStore,
    private val packageName: String,
    private val engineAdapterFactory: EngineAdapterFactory,
    private val connectedProofExecutor: ExecutorService,
    private val pauseRetryScheduler: RetryScheduler,
    private val schedulePauseWakeup: (Long?) -> Unit,
    private val recordPause: (String, String) -> Unit,
    private val backoffPolicy: ReconnectBackoffPolicy = ReconnectBackoffPolicy(),
) {
    /**
     * Guards only state and clientCallback. Engine, bundle and retry fields are used without it,
     * on the command thread.
     */
    private val lock = Any()
    /**
     * Holds recent log lines for exportDiagnostics.
     */
    private val logBuffer = DiagnosticsRingBuffer()
    private var state = NativeTunnelState()
    private var clientCallback: IObvoroTunnelEvents? = null
    private var engine: EngineAdapter? = null
    private var activeBundle: ObvoroRuntimeBundle? = null
    private var activeBundleJson: String? = null
    /**
     * Incremented on every successful start. A proof result whose generation no longer matches is
     * dropped.
     */
    private var engineGeneration = 0L
    /**
     * Start time and attempt count of the current retry streak. A successful start resets it, and
     * each scheduled transient retry advances it.
     */
    private var retryWindow = RetryWindowState()
    /**
     * Recorded even while idle, so diagnostics show the latest network event.
     */
    private var lastRuntimeNetworkEvent: AndroidRuntimeNetworkEvent? = null

    fun connect(runtimeBundleJson: String, admission: TunnelConnectAdmission? = null) {
        // Any pending retry is cancelled first, so a stale scheduled connect cannot run after this
        // one.
        retryScheduler.cancelAll()
        log("connect requested")
        // The state is replaced rather than copied, so errors, counters and server fields from the
        // previous session are cleared before the bundle is checked.
        update(NativeTunnelState(engineState = RawTunnelEngineState.resolving, killSwitchRequested = desiredStateStore.load().killSwitchEnabled))
        // Admission checks the raw string, before any validation or parsing.
        if (!admitRuntimeBundle(runtimeBundleJson)) {
            fail("runtime_bundle_rejected", "Runtime bundle failed native admission")
            return
        }
        // Three paths: invalid fails, expired tries a refresh and fails if none is issued, valid
        // uses the input as is. A refreshed JSON is not validated again here, but it is still
        // parsed below.
        val json = when (val validation = RuntimeBundleValidator.INSTANCE.validate(runtimeBundleJson, clock.nowMs())) {
            is RuntimeBundleValidationResult.Invalid -> return fail("runtime_bundle_invalid", validation.errorMessage)
            is RuntimeBundleValidationResult.Expired -> refreshedBundle(runtimeBundleJson) ?: return fail("runtime_bundle_expired", "Runtime bundle expired and no fresh bundle was issued")
            is RuntimeBundleValidationResult.Valid -> runtimeBundleJson
        }
        // Parsing uses the same clock as validation. Both exception types end as
        // runtime_bundle_invalid.
        val bundle =
            try {
                ObvoroRuntimeBundle.parse(json, Instant.ofEpochMilli(clock.nowMs()))
            } catch (error: RuntimeBundleException) {
                return fail("runtime_bundle_invalid", error.message)
            } catch (error: IllegalArgumentException) {
                return fail("runtime_bundle_invalid", error.message)
            }
        // With an admission, startEngine runs only inside runIfCurrent. A false result means a
        // user disconnect came first: no engine is started, and the state is left as set above.
        if (admission != null && !admission.runIfCurrent { startEngine(bundle, json) }) {
            log("connect superseded by a native user disconnect")
            return
        }
        if (admission == null) {
            startEngine(bundle, json)
        }
    }

    private fun refreshedBundle(staleJson: String): String? {
        // Any exception from the requester counts as no fresh bundle. bindRefresh may return a
        // rebound JSON; if it returns null, the fresh bundle is used as issued.
        val fresh = runCatching { refreshRequester.requestFreshBundle(staleJson) }.getOrNull() ?: return null
        return bindRefresh(staleJson, fresh) ?: fresh
    }

    private fun startEngine(bundle: ObvoroRuntimeBundle, json: String) {
        val protocol = bundle.nativeRuntimeIdentity
        val loaded = nativeProtocolLoadTracker.loadedProtocol
        // One process holds one native core: switching cores restarts the process, which then
        // restores the saved desired state.
        if (loaded != null && loaded != protocol) {
            // There is no stopEngine on this path. Only the desired state and a reconnecting
            // snapshot are written before the delayed restart.
            saveDesired(DesiredTunnelState.CONNECTED, json, bundle)
            update(state.copy(engineState = RawTunnelEngineState.reconnecting, lastErrorCode = "native_protocol_handoff"))
            // killProcess runs after HANDOFF_RESTART_DELAY_MS, 250 ms, once this method has
            // returned.
            handoffRestartScheduler.scheduleRestart(HANDOFF_RESTART_DELAY_MS) { killProcess() }
            return
        }
        // The previous engine is stopped before the factory is asked, so on this path two adapters
        // never run at once.
        stopEngine()
        val adapter = engineAdapterFactory.create(bundle)
        if (adapter == null) {
            fail("runtime_protocol_unsupported", "No engine for protocol ${bundle.protocol}")
            return
        }
        // Server and protocol fields are copied into state now, so a failed start still reports
        // what it tried.
        update(state.copy(engineState = RawTunnelEngineState.starting, protocol = adapter.protocol, serverId = bundle.server.serverId,
            selectedProtocol = bundle.protocol, routingMode = bundle.routing.mode, killSwitchMode = bundle.killSwitchMode))
        // If prepare or start throws, the adapter is stopped as far as possible and never stored.
        // An EngineStartException supplies its own code; any other exception becomes
        // host_start_failed.
        try {
            adapter.prepare(bundle)
            adapter.start()
        } catch (error: Exception) {
            runCatching { adapter.stop() }
            // handleFault may schedule connect(json) again, which repeats admission and
            // validation.
            handleFault((error as? EngineStartException)?.errorCode ?: "host_start_failed", error.message, json)
            return
        }
        // Set only after a successful start, so a failed start never marks a core as loaded.
        nativeProtocolLoadTracker.loadedProtocol = protocol
        engine = adapter
        activeBundle = bundle
        activeBundleJson = json
        engineGeneration += 1
        // A successful start ends the retry streak, so the next fault opens a fresh backoff
        // window.
        retryWindow = retryWindow.reset()
        // This also clears any pause and, for a non-private bundle, records it as the reusable
        // profile.
        saveDesired(DesiredTunnelState.CONNECTED, json, bundle)
        // Moves state from starting to handshaking, running or degraded. If the snapshot throws,
        // state stays at starting.
        refreshFromEngine()
        log("engine started protocol=${adapter.protocol}")
        startConnectedProof(adapter, bundle, engineGeneration)
    }

    private fun startConnectedProof(adapter: EngineAdapter, bundle: ObvoroRuntimeBundle, generation: Long) {
        val request = ConnectedSessionProofRequest(bundle.sessionId, generation)
        // Runs off the command thread. A result that throws or that verifies is ignored.
        connectedProofExecutor.execute {
            val result = runCatching { adapter.verifyConnectedSessionProof(request) }.getOrNull()
            if (result == null || result.isVerified) {
                return@execute
            }
            // Action is handed back through retryScheduler with no delay. There the adapter and
            // generation are checked again, so a proof that finishes after a reconnect or a
            // disconnect does nothing, and a cancelAll drops it entirely.
            retryScheduler.schedule(0L) {
                if (engine === adapter && engineGeneration == generation) {
                    stopEngine()
                    handoffFault(result.errorCode ?: "protected_proof_failed")
                }
            }
        }
    }

    private fun handoffFault(code: String) {
        // Both callers stop the engine first, which clears activeBundleJson, so the JSON comes
        // from the store, where startEngine saved it. With no stored bundle there is nothing to
        // retry, so the fault fails at once.
        val json = activeBundleJson ?: desiredStateStore.load().runtimeBundleJson
        if (json == null) fail(code, null) else handleFault(code, null, json)
    }

    // Transient faults retry with backoff inside the retry window; anything else is an error.
    private fun handleFault(code: String, message: String?, json: String) {
        val fault = TunnelFaultClassifier.classify(code, message)
        val now = clock.nowMs()
        // The policy is consulted for every fault, but its answer matters only for transient ones.
        val decision = backoffPolicy.decide(retryWindow.startedAtMs, now, retryWindow.attempt)
        if (fault.disposition == FaultDisposition.TRANSIENT && decision.shouldRetry) {
            // The streak advances only when a retry is actually scheduled.
            retryWindow = retryWindow.advance(now)
            update(state.copy(engineState = RawTunnelEngineState.reconnecting, lastErrorCode = fault.errorCode, lastErrorMessage = fault.errorMessage))
            // A null delay retries at once. The retry goes through connect, so it re-admits and
            // re-validates the bundle and cancels any other pending retry.
            retryScheduler.schedule(decision.delayMs ?: 0L) { connect(json) }
            return
        }
        // The classifier's errorCode is reported, which can differ from the raw code passed in.
        fail(fault.errorCode, fault.errorMessage)
    }

    private fun fail(code: String, message: String?) {
        log("tunnel error $code")
        // Server, protocol and counter fields carry over through copy; only the message is
        // redacted.
        update(state.copy(engineState = RawTunnelEngineState.failed, lastErrorCode = code, lastErrorMessage = message?.redactSensitiveText()))
    }

    fun disconnect(userDisconnectEpochMs: Long? = null) {
        retryScheduler.cancelAll()
        stopEngine()
        val desired = desiredStateStore.load()
        // Desired state becomes DISCONNECTED and any pause is dropped, but the bundle stays
        // stored, so reconnect and connectFromReusableRuntimeProfile can still use it.
        desiredStateStore.save(desired.copy(desiredState = DesiredTunnelState.DISCONNECTED, pauseUntilEpochMs = null, updatedAtMs = clock.nowMs()))
        schedulePauseWakeup(null)
        // The fresh state clears engine, error and server fields. Only the user-disconnect time,
        // from the argument or the store, and the kill switch carry over.
        update(NativeTunnelState(userDisconnectEpochMs = userDisconnectEpochMs ?: desired.latestNativeUserDisconnectEpochMs, killSwitchRequested = desired.killSwitchEnabled))
        log("disconnected")
    }

    fun reconnect() {
        // Uses the running bundle, else the stored one, and fails with reconnect_no_runtime_bundle
        // when neither exists. connect stops the old engine before starting the new one.
        val json = activeBundleJson ?: desiredStateStore.load().runtimeBundleJson ?: return fail("reconnect_no_runtime_bundle", null)
        connect(json)
    }

    /** Errors are thrown with their codes as messages, which the bridge hands to Dart. */
    fun pause(minutes: Long, reasonCode: String, reasonMessage: String?) {
        if (policyStatusProvider.currentStatus().lockdownEnabled) throw IllegalStateException("pause_lockdown_active")
        if (minutes !in PausePolicy.INSTANCE.durations) throw IllegalArgumentException("pause_duration_invalid")
        val historyKey = PausePolicy.INSTANCE.historyKey(reasonCode, reasonMessage)
        // Pausing needs a running session. Its bundle is saved so that resume can reconnect with
        // it.
        val json = activeBundleJson ?: throw IllegalStateException("pause_no_active_session")
        // For example, 15 minutes, if allowed, sets pauseUntil to now plus 900000 ms.
        val pauseUntil = clock.nowMs() + minutes * 60_000L
        stopEngine()
        retryScheduler.cancelAll()
        // Desired state stays CONNECTED with a future pause end, which restoreDesiredState treats
        // as paused rather than connected.
        desiredStateStore.save(desiredStateStore.load().copy(desiredState = DesiredTunnelState.CONNECTED, runtimeBundleJson = json, pauseUntilEpochMs = pauseUntil, updatedAtMs = clock.nowMs()))
        schedulePauseWakeup(pauseUntil)
        recordPause(reasonCode, historyKey)
        // The new state is blank except for the kill switch; the snapshot takes the pause end from
        // the store.
        update(NativeTunnelState(killSwitchRequested = state.killSwitchRequested))
        log("paused for $minutes min reason=$reasonCode")
    }

    fun resume() {
        val desired = desiredStateStore.load()
        // Without a stored pause this does nothing, so a stray resume cannot start a connect.
        if (desired.pauseUntilEpochMs == null) return
        pauseRetryScheduler.cancelAll()
        schedulePauseWakeup(null)
        desiredStateStore.save(desired.copy(pauseUntilEpochMs = null, updatedAtMs = clock.nowMs()))
        log("resumed")
        // With no stored bundle, the pause is cleared but the tunnel stays down.
        desired.runtimeBundleJson?.let { connect(it) }
    }

    fun setClientCallback(callback: IObvoroTunnelEvents?) {
        synchronized(lock) { clientCallback = callback }
        // The new callback gets the current snapshot at once. A failure here is swallowed and,
        // unlike in update, does not clear the callback.
        callback?.let { runCatching { it.onSnapshotChanged(snapshot().toBundle()) } }
    }

    /**
     * Policy flags are read fresh on every call, and a pause end already in the past is hidden: a
     * stored end of 1000 with now at 1500 gives null.
     */
    fun snapshot(): TunnelSnapshot =
        synchronized(lock) {
            val policy = policyStatusProvider.currentStatus()
            TunnelSnapshotNormalizer.INSTANCE
                .normalize(state.copy(alwaysOnEnabled = policy.alwaysOnEnabled, lockdownEnabled = policy.lockdownEnabled))
                .copy(pauseUntilEpochMs = desiredStateStore.load().pauseUntilEpochMs?.takeIf { it > clock.nowMs() })
        }

    fun snapshotAsBundle(): Bundle = snapshot().toBundle()

    fun exportDiagnostics(): String {
        val current = snapshot()
        // If collecting engine diagnostics throws, that field is treated as absent, so the export
        // still completes.
        return buildHostDiagnosticsJson(
            snapshot = current,
            runtimeBundle = activeBundle,
            rawLogLines = logBuffer.snapshot(),
            logSnapshot = logBuffer.snapshotWithMetadata(),
            lastErrorMessage = current.lastErrorMessage,
            ownPackageName = packageName,
            xrayDiagnostics = engine?.let { runCatching { it.collectDiagnostics() }.getOrNull() },
            bootRestoreEvent = bootRestoreEventStore.load(),
            runtimeNetworkEvent = lastRuntimeNetworkEvent,
        )
    }

    fun setKillSwitchEnabled(enabled: Boolean) {
        // The new value is persisted and published only; a running engine is not restarted.
        desiredStateStore.save(desiredStateStore.load().copy(killSwitchEnabled = enabled, updatedAtMs = clock.nowMs()))
        update(state.copy(killSwitchRequested = enabled))
    }

    fun forgetReusableRuntimeProfile() {
        val desired = desiredStateStore.load()
        // While an engine runs, the current bundle is kept so reconnect still works; when idle,
        // both stored copies are cleared. No snapshot is published.
        val idle = engine == null
        desiredStateStore.save(desired.copy(reusableRuntimeBundleJson = null, runtimeBundleJson = if (idle) null else desired.runtimeBundleJson, updatedAtMs = clock.nowMs()))
        log("reusable runtime profile forgotten")
    }

    /**
     * Drops a first connect that failed, if it is still the one described by [runtimeBundleJson]
     * and the caller still waits. Returns whether it was released.
     */
    fun releaseFailedInitialAttempt(runtimeBundleJson: String, stillWaiting: () -> Boolean): Boolean {
        val desired = desiredStateStore.load()
        // reconnecting counts as failed because a retry is still pending for it; that retry is
        // cancelled below.
        val failed = state.engineState == RawTunnelEngineState.failed || state.engineState == RawTunnelEngineState.reconnecting
        // Returns false when nothing failed, when a different bundle is stored (a null stored
        // bundle counts as a match), or when the caller stopped waiting. stillWaiting is asked
        // last, so the other checks decide first.
        if (!failed || desired.runtimeBundleJson.let { it != null && it != runtimeBundleJson } || !stillWaiting()) {
            return false
        }
        retryScheduler.cancelAll()
        stopEngine()
        // The stored bundle is cleared too, so restoreDesiredState will not bring this attempt
        // back.
        desiredStateStore.save(desired.copy(desiredState = DesiredTunnelState.DISCONNECTED, runtimeBundleJson = null, updatedAtMs = clock.nowMs()))
        update(NativeTunnelState(killSwitchRequested = desired.killSwitchEnabled))
        return true
    }

    /**
     * Prefers the running bundle and falls back to the mode last written into state.
     */
    fun currentRoutingMode(): String? = activeBundle?.routing?.mode ?: state.routingMode

    /** A running session whose bundle the reconnect authority no longer allows is stopped. */
    fun retireUnauthorizedRuntime() {
        // When idle there is nothing to check. Only a running session's bundle is tested against
        // the authority.
        val json = activeBundleJson ?: return
        if (reconnectAllowed(json)) return
        retryScheduler.cancelAll()
        stopEngine()
        // Unlike disconnect, this leaves the stored bundle and pause end as they are.
        desiredStateStore.save(desiredStateStore.load().copy(desiredState = DesiredTunnelState.DISCONNECTED, updatedAtMs = clock.nowMs()))
        update(NativeTunnelState(killSwitchRequested = state.killSwitchRequested))
        log("runtime retired: reconnect authority changed")
    }

    fun onRuntimeNetworkEvent(event: AndroidRuntimeNetworkEvent) {
        lastRuntimeNetworkEvent = event
        if (engine == null) return
        // Lost network marks the session degraded, with the event's reason as the message. A
        // recommended reconnect stops the engine and retries through handoffFault with
        // network_changed. Anything else re-reads the engine snapshot, which also clears the error
        // fields.
        when {
            event.markNetworkUnavailable ->
                update(state.copy(engineState = RawTunnelEngineState.degraded, lastErrorCode = "network_unavailable", lastErrorMessage = event.reasonCode))
            event.reconnectRecommended -> {
                stopEngine()
                handoffFault("network_changed")
            }
            else -> refreshFromEngine()
        }
    }

    fun destroy() {
        // Both schedulers are cancelled so nothing queued runs afterwards. Desired state stays
        // stored, and no final snapshot is published.
        retryScheduler.cancelAll()
        pauseRetryScheduler.cancelAll()
        stopEngine()
        synchronized(lock) { clientCallback = null }
    }

    fun onSystemRevoked(consentStillGranted: Boolean) {
        retryScheduler.cancelAll()
        stopEngine()
        desiredStateStore.save(desiredStateStore.load().copy(desiredState = DesiredTunnelState.DISCONNECTED, updatedAtMs = clock.nowMs()))
        // While consent is still held, the revocation is reported as a failure with vpn_preempted;
        // without consent it becomes permissionRevoked. Either way desired state is DISCONNECTED,
        // so restoreDesiredState skips it.
        if (consentStillGranted) {
            update(NativeTunnelState(engineState = RawTunnelEngineState.failed, lastErrorCode = "vpn_preempted"))
        } else {
            update(NativeTunnelState(engineState = RawTunnelEngineState.permissionRevoked, lastErrorCode = "permission_denied"))
        }
    }

    /** Brings the tunnel back to what was saved: connected (or paused until a time), or nothing. */
    fun restoreDesiredState() {
        val desired = desiredStateStore.load()
        val json = desired.runtimeBundleJson
        // Returns unless the store says CONNECTED with a bundle and no engine is running, so a
        // second call does not restart a session.
        if (desired.desiredState != DesiredTunnelState.CONNECTED || json == null || engine != null) return
        val pauseUntil = desired.pauseUntilEpochMs
        // A pause still in the future re-arms the wakeup and shows an idle state. An expired pause
        // falls through to a normal connect.
        if (pauseUntil != null && pauseUntil > clock.nowMs()) {
            schedulePauseWakeup(pauseUntil)
            update(NativeTunnelState(killSwitchRequested = desired.killSwitchEnabled))
            return
        }
        // The reconnect authority must still accept the stored bundle; otherwise the session fails
        // instead of connecting.
        if (!reconnectAllowed(json)) {
            fail("reconnect_authority_missing", null)
            return
        }
        connect(json)
    }

    fun connectFromReusableRuntimeProfile(vpnConsentGranted: Boolean) {
        // Without consent, this reports permission_denied and leaves the desired state untouched.
        if (!vpnConsentGranted) {
            update(NativeTunnelState(engineState = RawTunnelEngineState.permissionRevoked, lastErrorCode = "permission_denied"))
            return
        }
        val desired = desiredStateStore.load()
        // The reusable profile comes first, and the last used bundle is the fallback.
        val json = desired.reusableRuntimeBundleJson ?: desired.runtimeBundleJson ?: return fail("reusable_runtime_profile_missing", null)
        connect(json)
    }

    private fun saveDesired(desiredState: DesiredTunnelState, json: String, bundle: ObvoroRuntimeBundle) {
        val desired = desiredStateStore.load()
        // A private profile never becomes the reusable one; the previous reusable bundle is kept
        // instead.
        desiredStateStore.save(
            desired.copy(
                desiredState = desiredState,
                runtimeBundleJson = json,
                reusableRuntimeBundleJson = if (bundle.isPrivateProfile) desired.reusableRuntimeBundleJson else json,
                pauseUntilEpochMs = null,
                updatedAtMs = clock.nowMs(),
            ),
        )
    }

    private fun refreshFromEngine() {
        val adapter = engine ?: return
        // If the snapshot fails, state is left unchanged.
        val engineSnapshot = runCatching { adapter.collectSnapshot() }.getOrNull() ?: return
        // Established and degraded gives degraded, established alone gives running, and not yet
        // established gives handshaking.
        val engineState = when {
            engineSnapshot.tunnelEstablished && engineSnapshot.degraded -> RawTunnelEngineState.degraded
            engineSnapshot.tunnelEstablished -> RawTunnelEngineState.running
            else -> RawTunnelEngineState.handshaking
        }
        update(state.copy(engineState = engineState, connectedSinceMs = engineSnapshot.connectedSinceMs, bytesUp = engineSnapshot.bytesOut,
            bytesDown = engineSnapshot.bytesIn, lastHandshakeAtMs = engineSnapshot.lastHandshakeAtMs, filteringDegraded = engineSnapshot.filteringDegraded,
            shieldBlockedResponses = engineSnapshot.shieldBlockedResponses, lastErrorCode = null, lastErrorMessage = null))
    }

    private fun stopEngine() {
        val adapter = engine ?: return
        // Fields are cleared before stop is called, so even if stop throws, the engine counts as
        // gone; the failure is only logged.
        engine = null
        activeBundle = null
        activeBundleJson = null
        runCatching { adapter.stop() }.onFailure { log("engine stop failed: ${it.message.orEmpty()}") }
    }

    private fun update(next: NativeTunnelState) {
        // The state is swapped under the lock, but the listeners are called outside it, so a slow
        // callback cannot block snapshot readers.
        synchronized(lock) { state = next }
        val snapshot = snapshot()
        notificationSink.updateSnapshot(snapshot)
        val callback = synchronized(lock) { clientCallback }
        try {
            callback?.onSnapshotChanged(snapshot.toBundle())
        } catch (error: RemoteException) {
            // A dead remote client is dropped only if it is still the registered one, so a
            // callback set in the meantime is kept.
            synchronized(lock) { if (clientCallback === callback) clientCallback = null }
        }
    }

    private fun log(message: String) {
        // Each line is stamped with the clock's time in ISO-8601 form through Instant.toString.
        val line = logBuffer.add("${Instant.ofEpochMilli(clock.nowMs())} $message")
        TunnelLogger.i(TAG, message)
        val callback = synchronized(lock) { clientCallback }
        // Callback failures are ignored here; only update clears a dead callback.
        runCatching { callback?.onLogLine(line) }
    }

    private companion object {
        const val TAG = "TunnelCoordinator"
        const val HANDOFF_RESTART_DELAY_MS = 250L
    }
}
