/*
 * Forwards tunnel control calls to a VPN service that runs in its own process and is reached
 * through a bound service gateway. When VPN permission is missing, a connect call stores its
 * runtime bundle in a pending state held by the companion object, which all instances share. That
 * connect is resumed later by a permission result, a permission-state change or the gateway
 * binding. Snapshots and log lines from the gateway, and snapshots the bridge builds itself, reach
 * the event API through the main-thread dispatcher. bind() must run before any call that needs the
 * gateway, and setEventApi may run before or after binding because both paths re-register the
 * client callback.
 */
package com.obvoro.client.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi
import unnamed.ServiceBinder

/**
 * Both other constructors delegate here, and the trailing Unit marker keeps this signature
 * distinct from the internal constructor's.
 */
class TunnelBridge private constructor(
    private val appContext: Context?,
    private val permissionStateProvider: () -> TunnelPermissionState,
    private val passivePermissionStateProvider: () -> TunnelPermissionState,
    private val permissionRequester: (() -> Unit)?,
    private val diagnosticsExporter: (() -> String)?,
    private val awgClientPublicKeyProvider: (() -> String)?,
    private val serviceStarter: (() -> Boolean)?,
    private val forgetResumableRuntimeProfileStarter: (() -> Boolean)?,
    private val localDesiredStateStore: DesiredStateStore?,
    gatewayOverride: TunnelServiceGateway? = null,
    private val serviceBinder: ServiceBinder,
    private val serviceUnbinder: (Context, ServiceConnection) -> Unit,
    private val mainThreadDispatcher: (() -> Unit) -> Unit,
    @Suppress("UNUSED_PARAMETER") constructorMarker: Unit,
) : TunnelControlApi, AndroidInitialAttemptApi {
    /**
     * Written by setEventApi and cleared by the failed-replay path in onGatewayConnected; volatile
     * so each thread sees the latest value.
     */
    @Volatile
    private var eventApi: TunnelEventApi? = null
    /**
     * True only when bindService reported success, and unbind skips unbindService while it is
     * false.
     */
    @Volatile
    private var hasActiveBinding: Boolean = false
    @Volatile
    var isBound: Boolean = false
        private set
    /**
     * Defaults to null, so bridges built without the Android constructor always report the generic
     * settings message when permission cannot be requested.
     */
    internal var otherAlwaysOnVpnProbe: () -> VpnConsent.BlockedByOtherAlwaysOnVpn? =
        { null }
    /**
     * Stays null until the service connects, unless a gateway override was supplied; callers read
     * it once into a local before using it.
     */
    @Volatile
    private var gateway: TunnelServiceGateway? = gatewayOverride

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.i(TAG, "onServiceConnected")
            // Wraps the raw binder in the AIDL proxy, then registers callbacks, replays state and
            // resumes any queued connect.
            onGatewayConnected(
                AidlTunnelServiceGateway(IObvoroTunnelService.Stub.asInterface(binder)),
            )
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "onServiceDisconnected \u2014 :tunnel process died")
            // Called when the service process dies: the gateway is dropped and the foreground
            // service is restarted.
            onGatewayDisconnected()
        }
    }

    /**
     * Defaults grant every permission and run dispatched blocks inline, so emitted snapshots
     * arrive before the calling method returns.
     */
    internal constructor(
        gateway: TunnelServiceGateway? = null,
        appContext: Context? = null,
        permissionStateProvider: () -> TunnelPermissionState = {
            TunnelPermissionState(true, true, true)
        },
        passivePermissionStateProvider: () -> TunnelPermissionState = permissionStateProvider,
        permissionRequester: (() -> Unit)? = null,
        diagnosticsExporter: (() -> String)? = null,
        awgClientPublicKeyProvider: (() -> String)? = null,
        serviceStarter: (() -> Boolean)? = null,
        forgetResumableRuntimeProfileStarter: (() -> Boolean)? = null,
        localDesiredStateStore: DesiredStateStore? = null,
        serviceBinder: ServiceBinder = ServiceBinder { bindContext, intent, serviceConnection, flags ->
            bindContext.bindService(intent, serviceConnection, flags)
        },
        serviceUnbinder: (Context, ServiceConnection) -> Unit = { unbindContext, serviceConnection ->
            unbindContext.unbindService(serviceConnection)
        },
        mainThreadDispatcher: (() -> Unit) -> Unit = { block -> block() },
    ) : this(
        appContext = appContext,
        permissionStateProvider = permissionStateProvider,
        passivePermissionStateProvider = passivePermissionStateProvider,
        permissionRequester = permissionRequester,
        diagnosticsExporter = diagnosticsExporter,
        awgClientPublicKeyProvider = awgClientPublicKeyProvider,
        serviceStarter = serviceStarter,
        forgetResumableRuntimeProfileStarter = forgetResumableRuntimeProfileStarter,
        localDesiredStateStore = localDesiredStateStore,
        gatewayOverride = gateway,
        serviceBinder = serviceBinder,
        serviceUnbinder = serviceUnbinder,
        mainThreadDispatcher = mainThreadDispatcher,
        constructorMarker = Unit,
    )

    /**
     * canRequest is true when consent is already granted, or when a requester exists and consent
     * is Required; the passive provider only checks the app-op, and strictModeAvailable is filled
     * in later by getPermissionState.
     */
    constructor(
        context: Context,
        permissionRequester: (() -> Unit)? = null,
    ) : this(
        appContext = context.applicationContext,
        permissionStateProvider = {
            val consent = VpnConsent.probe(context.applicationContext)
            TunnelPermissionState(
                consent.isGranted(),
                consent.isGranted() || (permissionRequester != null && consent is VpnConsent.Required),
                false,
            )
        },
        passivePermissionStateProvider = {
            val hasActivateVpnAppOp = VpnConsent.hasActivateVpnAppOp(context.applicationContext)
            TunnelPermissionState(
                hasActivateVpnAppOp,
                hasActivateVpnAppOp || permissionRequester != null,
                false,
            )
        },
        permissionRequester = permissionRequester,
        diagnosticsExporter = null,
        awgClientPublicKeyProvider = {
            AwgClientKeypairStore(context.applicationContext).getOrCreatePublicKey()
        },
        serviceStarter = {
            TunnelServiceStarter.INSTANCE.startForeground(context.applicationContext)
        },
        forgetResumableRuntimeProfileStarter = {
            TunnelServiceStarter.INSTANCE.forgetReusableRuntimeProfile(context.applicationContext)
        },
        localDesiredStateStore = SharedPreferencesDesiredStateStore(context.applicationContext),
        gatewayOverride = null,
        serviceBinder = ServiceBinder { bindContext, intent, serviceConnection, flags ->
            bindContext.bindService(intent, serviceConnection, flags)
        },
        serviceUnbinder = { unbindContext, serviceConnection ->
            unbindContext.unbindService(serviceConnection)
        },
        mainThreadDispatcher = { block ->
            Handler(Looper.getMainLooper()).post { block() }
        },
        constructorMarker = Unit,
    ) {
        // Bridge log lines are also written to nl_bridge.log.
        TunnelLogger.attachFileSink(context.applicationContext, fileName = "nl_bridge.log")
        // Assigned in the body because it is a property, not a parameter of the delegated
        // constructor.
        otherAlwaysOnVpnProbe = {
            VpnConsent.probe(context.applicationContext) as? VpnConsent.BlockedByOtherAlwaysOnVpn
        }
    }

    fun bind() {
        // Throws IllegalArgumentException when no application context was given.
        val context = requireNotNull(appContext) {
            "TunnelBridge.bind requires an Android application context"
        }
        val intent = Intent(context, ObvoroVpnService::class.java)
        // The binder's result decides whether unbind will later call unbindService.
        hasActiveBinding = serviceBinder.bind(
            context,
            intent,
            connection,
        )
        if (hasActiveBinding) {
            Log.d(TAG, "bind requested")
        } else {
            Log.w(TAG, "bindService returned false")
        }
    }

    override fun connect(input: String) {
        val permission = permissionStateProvider()
        TunnelLogger.i(
            TAG,
            "connect requested permission_granted=${permission.granted} " +
                "can_request=${permission.canRequest} gateway_bound=${gateway != null}",
        )
        if (!permission.granted) {
            // The bundle is queued before the permission request so that onPermissionResult can
            // find it and continue.
            queuePendingConnect(input)
            if (permission.canRequest) {
                requestPermission()
                // requestPermission returns without doing anything when a request is already in
                // flight, yet the installingProfile snapshot is still emitted while the flag is
                // set.
                pendingPermissionSnapshot()?.let { snapshot ->
                    val api = eventApi ?: return@let
                    mainThreadDispatcher {
                        api.onSnapshot(snapshot)
                    }
                }
            } else {
                // The permission cannot be obtained from here, so the queued bundle is dropped
                // again before the failure snapshot is emitted.
                clearPendingConnect()
                val blockedByAlwaysOn = otherAlwaysOnVpnProbe()
                if (blockedByAlwaysOn != null) {
                    emitPermissionRequiredSnapshot(
                        reason =
                            blockedByAlwaysOn.appName?.let {
                                "Always-on VPN is held by $it"
                            }
                                ?: "Another VPN is set as always-on",
                        errorCode = "other_always_on_vpn",
                    )
                } else {
                    emitPermissionRequiredSnapshot(
                        reason = "VPN permission must be granted in system settings",
                    )
                }
            }
            return
        }
        // Permission is granted: the foreground service is started first, then the bundle is
        // connected or queued until the gateway binds.
        connectWhenReady(input, startServiceBeforeConnect = true)
    }

    override fun disconnect() {
        // Read before clearing, because clearing erases the answer.
        val hadPendingConnect = pendingRuntimeBundle() != null
        clearPendingConnect()
        val boundGateway = gateway
        if (boundGateway == null) {
            if (hadPendingConnect) {
                // A queued connect was canceled before the service bound.
                emitPendingConnectCanceledSnapshot()
                return
            }
            // With nothing bound and nothing queued there is nothing to cancel, so an
            // IllegalStateException is thrown.
            error("TunnelBridge is not bound to ObvoroVpnService")
        }
        boundGateway.disconnect()
    }

    override fun repairAppleNetworkExtension(): AppleNetworkExtensionRepairResult =
        TunnelBridgeKt.unsupportedAppleNetworkExtensionRepairResult()

    /**
     * Always false: no failover preparation is done here.
     */
    override fun prepareForFailover(): Boolean =
        false

    @Throws(RemoteException::class)
    override fun releaseFailedInitialAttempt(attemptId: String): Boolean =
        gateway?.releaseFailedInitialAttempt(attemptId) ?: false

    override fun pause(durationSec: Long, reason: String, note: String?) {
        // Пауза отменяет отложенный connect.
        clearPendingConnect()
        try {
            requireGateway().pause(durationSec, reason, note)
        } catch (exception: Exception) {
            // Известные коды передаются во Flutter как есть, остальные — как "pause_failed".
            val code = exception.message?.takeIf {
                // Only these messages pass through unchanged. For example, "pause_host_invalid"
                // stays as it is, while a null message or the unbound error from requireGateway
                // becomes "pause_failed".
                it in setOf(
                    "pause_lockdown_active",
                    "pause_duration_invalid",
                    "pause_reason_invalid",
                    "pause_host_invalid",
                    "pause_no_active_session",
                    "pause_dispatch_timeout",
                )
            } ?: "pause_failed"
            throw FlutterError(code, null, null)
        }
    }

    override fun resume() {
        try {
            requireGateway().resume()
        } catch (exception: Exception) {
            // Only a dispatch timeout is reported as itself; any other failure, including being
            // unbound, becomes "pause_resume_failed".
            val code = when (exception.message) {
                "pause_dispatch_timeout" -> "pause_dispatch_timeout"
                else -> "pause_resume_failed"
            }
            throw FlutterError(code, null, null)
        }
    }

    override fun setKillSwitchEnabled(enabled: Boolean) {
        // Throws IllegalStateException while unbound, and so does reconnect.
        requireGateway().setKillSwitchEnabled(enabled)
    }

    override fun reconnect() {
        requireGateway().reconnect()
    }

    /**
     * Tries the injected exporter first, then the bound gateway, and finally builds local JSON
     * from an idle snapshot with no bundle and no log lines.
     */
    override fun exportDiagnostics(): String =
        diagnosticsExporter?.invoke()
            ?: gateway?.exportDiagnostics()
            ?: TunnelSnapshot(phase = TunnelPhase.idle).let { snapshot ->
                buildHostDiagnosticsJson(
                    snapshot = snapshot,
                    runtimeBundle = null,
                    rawLogLines = emptyList(),
                    lastErrorMessage = snapshot.lastErrorMessage,
                )
            }

    override fun forgetResumableRuntimeProfile() {
        clearPendingConnect()
        // The queued connect and the locally stored profile are cleared before the service is
        // contacted, so they are gone even if the service cannot be reached.
        clearLocalReusableRuntimeProfile()
        gateway?.let { boundGateway ->
            boundGateway.forgetResumableRuntimeProfile()
            return
        }
        // A null starter makes the comparison false, so the failure snapshot is emitted just as it
        // is when the starter returns false.
        if (forgetResumableRuntimeProfileStarter?.invoke() == true) {
            return
        }
        emitServiceStartFailedSnapshot("Unable to start Android VPN foreground service for cleanup")
    }

    override fun getSnapshot(): TunnelSnapshot {
        val serviceSnapshot = gateway?.snapshot
        // A service that is not idle wins. Otherwise an in-flight permission request with a queued
        // bundle produces installingProfile, and failing that the service's idle snapshot or a
        // fresh idle one is returned.
        if (serviceSnapshot != null && serviceSnapshot.phase != TunnelPhase.idle) {
            return serviceSnapshot
        }
        val pendingSnapshot = pendingPermissionSnapshot()
        if (pendingSnapshot != null) {
            return pendingSnapshot
        }
        return serviceSnapshot ?: TunnelSnapshot(phase = TunnelPhase.idle)
    }

    override fun installStatus(): TunnelInstallStatus =
        TunnelInstallStatus(
            installed = appContext != null || gateway != null,
            running = gateway != null,
        )

    override fun getPermissionState(): TunnelPermissionState {
        // The remote snapshot read can throw, so a failure is treated as having no snapshot.
        val snapshot = runCatching {
            gateway?.snapshot
        }.getOrNull()
        val basePermission = passivePermissionStateProvider()
        // strictModeAvailable needs API 29 or higher and a service snapshot; otherwise it is
        // false.
        val lockdownActive =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                snapshot
                    ?.let {
                        TunnelPolicyStatus(
                            alwaysOnEnabled = it.alwaysOnEnabled,
                            lockdownEnabled = it.lockdownEnabled,
                        ).strictModeAvailable
                    }
                    ?: false
        return basePermission.copy(
            strictModeAvailable = lockdownActive,
        )
    }

    override fun getPhysicalNetwork(): String {
        // Without a context, JSON with every field empty and location permission false is
        // returned, and the same JSON is used when reading fails.
        val context = appContext ?: return androidPhysicalNetworkJson(
            summary = null,
            ssid = null,
            locationPermissionGranted = false,
        )
        return runCatching {
            // The monitor is created only for this one read, so its event callback does nothing.
            AndroidRuntimeNetworkMonitor(context, onEvent = { _ -> }).readPhysicalNetworkJson()
        }.getOrElse {
            androidPhysicalNetworkJson(
                summary = null,
            ssid = null,
            locationPermissionGranted = false,
            )
        }
    }

    override fun getOrCreateAwgClientPublicKey(): String =
        awgClientPublicKeyProvider?.invoke()
            ?: error("AWG client keypair provider is unavailable")

    internal fun onGatewayConnected(gateway: TunnelServiceGateway) {
        this.gateway = gateway
        // The callback is registered before isBound is set and before the replay, so the service
        // can reach the current event API from this point on.
        syncClientCallback()
        isBound = true
        eventApi?.let { api ->
            val snapshot = gateway.snapshot
            mainThreadDispatcher {
                val failure = runCatching {
                    emitSnapshotToFlutter(api, snapshot)
                }.exceptionOrNull()
                if (failure != null) {
                    Log.w(TAG, "failed to replay snapshot after bind", failure)
                    // Сломанный колбэк отвязывается, если он всё ещё текущий.
                    if (eventApi === api) {
                        eventApi = null
                        gateway.setClientCallback(null)
                    }
                }
            }
        }
        // The foreground service is not started again here. The connect still waits until
        // permission reports granted.
        resumePendingConnectIfPossible(startServiceBeforeConnect = false)
    }

    internal fun onGatewayDisconnected() {
        gateway = null
        isBound = false
        // Only an explicit false from the starter emits the failure snapshot; a missing starter
        // emits nothing.
        if (serviceStarter?.invoke() == false) {
            emitServiceStartFailedSnapshot("Unable to restart Android VPN foreground service")
        }
    }

    fun setEventApi(eventApi: TunnelEventApi?) {
        this.eventApi = eventApi
        // A null API removes the gateway callback; a non-null one replaces it with a callback
        // bound to the new API.
        syncClientCallback()
    }

    override fun requestPermission() {
        val callback = permissionRequester
        // Nothing happens when there is no requester or a request is already in flight; marking
        // the flag first keeps concurrent calls from launching the requester twice.
        if (callback == null || !markPermissionRequestInFlight()) {
            return
        }
        try {
            callback()
        } catch (exception: Exception) {
            // The flag is cleared on failure so that a later request can still run.
            updatePermissionRequestInFlight(false)
            throw exception
        }
    }

    fun onPermissionResult(granted: Boolean) {
        // With no queued connect, only the in-flight flag is cleared.
        val input = pendingRuntimeBundle() ?: run {
            updatePermissionRequestInFlight(false)
            return
        }
        updatePermissionRequestInFlight(false)
        // A denial drops the queued bundle and reports permissionRequired with the default
        // "permission_denied" code.
        if (!granted) {
            clearPendingConnect()
            emitPermissionRequiredSnapshot(reason = "VPN permission denied")
            return
        }
        connectWhenReady(input, startServiceBeforeConnect = true)
    }

    /**
     * Вариант [onPermissionResult], принимающий [VpnConsent]: блокировка чужим
     * always-on VPN отменяет отложенный connect и сообщается во Flutter.
     */
    fun onConsentResult(consent: VpnConsent) {
        when (consent) {
            is VpnConsent.BlockedByOtherAlwaysOnVpn -> {
                updatePermissionRequestInFlight(false)
                clearPendingConnect()
                emitPermissionRequiredSnapshot(
                    reason = consent.appName
                        ?.let { "Always-on VPN is held by $it" }
                        ?: "Another VPN is set as always-on",
                    errorCode = "other_always_on_vpn",
                )
            }

            else -> onPermissionResult(consent.isGranted())
        }
    }

    /**
     * Повторно проверяет разрешение и, если оно выдано, продолжает отложенный connect.
     */
    fun onPermissionStateChanged() {
        // Nothing is checked unless a connect is queued or a request is in flight.
        val hasPendingConnect = pendingRuntimeBundle() != null
        val inFlight = isPermissionRequestInFlight()
        if (!hasPendingConnect && !inFlight) {
            return
        }
        val current = permissionStateProvider()
        // If permission is still not granted, the in-flight flag stays set and the queued bundle
        // is kept.
        if (!current.granted) {
            return
        }
        updatePermissionRequestInFlight(false)
        resumePendingConnectIfPossible(startServiceBeforeConnect = true)
    }

    fun unbind() {
        val context = appContext ?: return
        if (!hasActiveBinding) {
            return
        }
        // The finally block resets the binding state even when the OS reports no binding; any
        // exception other than IllegalArgumentException still propagates after the reset.
        try {
            serviceUnbinder.invoke(context, connection)
            Log.d(TAG, "unbound")
        } catch (exception: IllegalArgumentException) {
            Log.w(TAG, "unbindService called without active OS binding", exception)
        } finally {
            hasActiveBinding = false
            gateway = null
            isBound = false
        }
    }

    private fun connectWhenReady(input: String, startServiceBeforeConnect: Boolean) {
        // A null starter counts as success, so the connect goes ahead without starting the
        // service.
        if (startServiceBeforeConnect && serviceStarter?.invoke() == false) {
            TunnelLogger.w(TAG, "connect failed: VPN foreground service did not start")
            clearPendingConnect()
            emitServiceStartFailedSnapshot("Unable to start Android VPN foreground service")
            return
        }
        val boundGateway = gateway
        if (boundGateway == null) {
            TunnelLogger.i(TAG, "connect queued until the VPN service binds")
            // The queued bundle replaces any earlier one and is sent by onGatewayConnected.
            queuePendingConnect(input)
            return
        }
        // Cleared before the connect so that a later bind or permission change does not send the
        // same bundle again.
        clearPendingConnect()
        boundGateway.connect(input)
    }

    private fun resumePendingConnectIfPossible(startServiceBeforeConnect: Boolean) {
        // Does nothing without a queued bundle or granted permission.
        val pendingInput = pendingRuntimeBundle() ?: return
        val permission = permissionStateProvider()
        if (!permission.granted) {
            return
        }
        connectWhenReady(
            input = pendingInput,
            startServiceBeforeConnect = startServiceBeforeConnect,
        )
    }

    // Сообщает Flutter об idle после отмены отложенного connect.
    private fun emitPendingConnectCanceledSnapshot() {
        // Nothing is emitted when no event API is set; the same holds for the two other emit
        // helpers below.
        val api = eventApi ?: return
        val canceled = TunnelSnapshot(phase = TunnelPhase.idle)
        mainThreadDispatcher {
            api.onSnapshot(canceled)
        }
    }

    /**
     * Сохраняет локально состояние DISCONNECTED без профиля для повторного запуска.
     */
    private fun clearLocalReusableRuntimeProfile() {
        val store = localDesiredStateStore ?: return
        val current = store.load()
        val clock = SystemClock
        // The user-disconnect epoch is set strictly above both the stored epoch and the clock,
        // which two separate nowMs calls read. For example, a stored 5000 with a clock of 4000
        // gives 5001, and no stored value with a clock of 4000 gives 4001.
        store.save(
            PersistedTunnelState(
                DesiredTunnelState.DISCONNECTED,
                null,
                current.killSwitchEnabled,
                clock.nowMs(),
                null,
                maxOf(
                    current.latestNativeUserDisconnectEpochMs ?: 0L,
                    clock.nowMs(),
                ) + 1L,
            ),
        )
    }

    private fun requireGateway(): TunnelServiceGateway =
        gateway ?: error("TunnelBridge is not bound to ObvoroVpnService")

    private fun emitSnapshotToFlutter(api: TunnelEventApi, snapshot: TunnelSnapshot) {
        // Only a positive epoch is forwarded; null, zero and negative values skip the disconnect
        // notice.
        val userDisconnectEpochMs =
            snapshot.userDisconnectEpochMs?.takeIf { it > 0L }
        if (userDisconnectEpochMs != null) {
            // The disconnect notice is sent before the snapshot that carries the same epoch.
            api.onUserDisconnectRequested(userDisconnectEpochMs)
        }
        api.onSnapshot(snapshot)
    }

    private fun emitServiceStartFailedSnapshot(reason: String) {
        val api = eventApi ?: return
        val snapshot = TunnelSnapshot(
            phase = TunnelPhase.error,
            lastErrorCode = ERROR_SERVICE_START_FAILED,
            lastErrorMessage = reason,
        )
        mainThreadDispatcher {
            api.onSnapshot(snapshot)
        }
    }

    private fun emitPermissionRequiredSnapshot(reason: String, errorCode: String = "permission_denied") {
        val api = eventApi ?: return
        val snapshot = TunnelSnapshot(
            phase = TunnelPhase.permissionRequired,
            lastErrorMessage = reason,
            lastErrorCode = errorCode,
        )
        mainThreadDispatcher {
            api.onSnapshot(snapshot)
        }
    }

    private fun syncClientCallback() {
        val api = eventApi
        // While unbound nothing is registered; onGatewayConnected calls this again once the
        // gateway exists.
        gateway?.setClientCallback(
            if (api == null) {
                null
            } else {
                // The callback keeps the API it was built with, so a later setEventApi must
                // register a new one.
                object : TunnelServiceEventsCallback {
                    override fun onSnapshotChanged(snapshot: TunnelSnapshot) {
                        mainThreadDispatcher {
                            emitSnapshotToFlutter(api, snapshot)
                        }
                    }

                    override fun onLogLine(line: String) {
                        mainThreadDispatcher {
                            api.onLogLine(line)
                        }
                    }
                }
            },
        )
    }

    companion object {
        private const val TAG = "TunnelBridge"
        private const val ERROR_SERVICE_START_FAILED = "service_start_failed"

        // Общее для всех экземпляров состояние отложенного connect.
        @Volatile
        private var pendingConnectState: PendingConnectState = PendingConnectState()

        internal fun resetPendingConnectStateForTest() {
            clearPendingConnect()
        }

        /**
         * All these accessors lock on the companion object, so each read or copy-and-write of the
         * state happens as one step.
         */
        @Synchronized
        private fun queuePendingConnect(runtimeBundleJson: String) {
            // copy keeps the in-flight flag; only the most recent bundle is kept.
            pendingConnectState = pendingConnectState.copy(runtimeBundleJson = runtimeBundleJson)
        }

        @Synchronized
        private fun clearPendingConnect() {
            // Resets both the bundle and the in-flight flag.
            pendingConnectState = PendingConnectState()
        }

        @Synchronized
        private fun pendingRuntimeBundle(): String? =
            pendingConnectState.runtimeBundleJson

        @Synchronized
        private fun isPermissionRequestInFlight(): Boolean =
            pendingConnectState.permissionRequestInFlight

        // Возвращает true, только если запрос разрешения ещё не выполнялся.
        private fun markPermissionRequestInFlight(): Boolean {
            // The check and the set happen under one lock, so only one caller gets true until the
            // flag is cleared.
            synchronized(this) {
                if (!pendingConnectState.permissionRequestInFlight) {
                    pendingConnectState = pendingConnectState.copy(permissionRequestInFlight = true)
                    return true
                }
            }
            return false
        }

        @Synchronized
        private fun updatePermissionRequestInFlight(inFlight: Boolean) {
            pendingConnectState = pendingConnectState.copy(permissionRequestInFlight = inFlight)
        }

        private fun pendingPermissionSnapshot(): TunnelSnapshot? {
            // A snapshot is returned only when a request is in flight and a bundle is queued.
            if (!isPermissionRequestInFlight()) {
                return null
            }
            val runtimeBundleJson = pendingRuntimeBundle() ?: return null
            // If the bundle cannot be parsed, the snapshot is still returned with the server,
            // protocol and routing fields left null.
            val metadata = runCatching {
                RuntimeBundleMetadata.fromJson(runtimeBundleJson)
            }.getOrNull()
            return TunnelSnapshot(
                phase = TunnelPhase.installingProfile,
                serverId = metadata?.serverId,
                protocol = metadata?.protocol,
                routingMode = metadata?.routingMode,
            )
        }
    }
}
