/*
 * Runs the VPN tunnel as an Android service and turns binder calls, notification and alarm
 * intents, and system callbacks into commands for TunnelCoordinator. Every state-changing command
 * is posted through TunnelCommandDispatcher onto one dedicated HandlerThread, so the coordinator's
 * work runs in order on a single thread, and some callers block until their command finishes. The
 * volatile flags restoreHandledForProcessLifetime and lastShadeDisconnectAtMs are shared between
 * the binder, start-command and command threads. The top-level helpers hold the timeout and timing
 * rules, so they can be tested without the service.
 */
package com.obvoro.client.tunnel

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.util.Log

import com.obvoro.client.tunnel.engine.AndroidAmneziaBackend
import com.obvoro.client.tunnel.engine.AndroidLibXrayRuntime
import com.obvoro.client.tunnel.engine.DefaultEngineAdapterFactory
import com.obvoro.client.tunnel.engine.VpnServiceAmneziaTunnelProvider

import java.util.concurrent.atomic.AtomicBoolean

import unnamed.DispatchingHandler
import unnamed.MetricsLogger

class ObvoroVpnService : VpnService() {
    private lateinit var notificationController: TunnelNotificationController
    private lateinit var coordinator: TunnelCoordinator
    private lateinit var commandDispatcher: TunnelCommandDispatcher
    private lateinit var desiredStateStore: DesiredStateStore
    private lateinit var userDisconnectEpochFence: NativeUserDisconnectEpochFence
    private lateinit var commandThread: HandlerThread
    /**
     * Set by any explicit user or client command, and read by the restore decision in
     * onStartCommand. Once a command has been handled, a later start does not also replay the
     * stored desired state.
     */
    @Volatile private var restoreHandledForProcessLifetime = false
    /**
     * Wall-clock time of the latest disconnect from the notification shade. It is null when no
     * disconnect has been recorded, or after a shade connect has been let through.
     */
    @Volatile private var lastShadeDisconnectAtMs: Long? = null
    private var reconnectAuthorityObserver: FileObserver? = null
    private var runtimeNetworkMonitor: AndroidRuntimeNetworkMonitor? = null

    /**
     * Binder handed to clients. onTransact rejects any caller whose UID is not this app's own UID
     * before any method below runs.
     */
    private val binder = object : IObvoroTunnelService.Stub() {
        override fun connect(runtimeBundleJson: String) {
            restoreHandledForProcessLifetime = true
            val metadata = RuntimeBundleMetadata.fromJson(runtimeBundleJson)
            // A null admission means a native user disconnect has superseded this connect. The
            // RemoteException reaches the remote caller instead of the connect being queued.
            val admission = userDisconnectEpochFence.admit(metadata.clientConnectStartedAtMs)
                ?: throw RemoteException("Connect request was superseded by a native user disconnect")
            commandDispatcher.dispatch {
                // Checked again on the command thread because a shade disconnect can be recorded
                // between admit and the moment this command runs.
                if (!admission.isCurrent()) {
                    Log.i(TAG, "Ignoring Flutter connect superseded by native user disconnect")
                    return@dispatch Unit
                }
                coordinator.connect(runtimeBundleJson, admission)
            }
        }

        override fun disconnect() {
            restoreHandledForProcessLifetime = true
            commandDispatcher.dispatch { coordinator.disconnect() }
        }

        override fun reconnect() {
            commandDispatcher.dispatch { coordinator.reconnect() }
        }

        override fun pause(minutes: Long, reasonCode: String, reasonMessage: String?) {
            // Blocks the binder thread for up to 30 s. On timeout only a metric is logged, and the
            // call still returns normally to the client.
            val dispatched = commandDispatcher.dispatchAndAwait(FLUTTER_PAUSE_ACK_TIMEOUT_MS) {
                coordinator.pause(minutes, reasonCode, reasonMessage)
            }
            if (!dispatched) {
                MetricsLogger.event("pause_dispatch_timeout")
            }
        }

        override fun resume() {
            val dispatched = commandDispatcher.dispatchAndAwait(FLUTTER_PAUSE_ACK_TIMEOUT_MS) {
                coordinator.resume()
            }
            if (!dispatched) {
                MetricsLogger.event("pause_dispatch_timeout")
            }
        }

        override fun setClientCallback(callback: IObvoroTunnelEvents?) {
            coordinator.setClientCallback(callback)
        }

        override fun getSnapshot(): Bundle = coordinator.snapshotAsBundle()

        override fun exportDiagnostics(): String = coordinator.exportDiagnostics()

        override fun setKillSwitchEnabled(enabled: Boolean) {
            commandDispatcher.dispatch { coordinator.setKillSwitchEnabled(enabled) }
        }

        override fun forgetResumableRuntimeProfile() {
            // Throws RemoteException when the forget does not finish within 1.5 s, so the idle
            // check below is then skipped.
            awaitReusableRuntimeProfileForget(
                FORGET_RUNTIME_PROFILE_WAIT_TIMEOUT_MS,
                commandDispatcher::dispatchAndAwait,
                coordinator::forgetReusableRuntimeProfile,
            ) { message -> Log.w(TAG, message) }
            // Leaves foreground and stops only once no tunnel is active. An ongoing session keeps
            // the service alive.
            if (coordinator.snapshot().phase == TunnelPhase.idle) {
                notificationController.stopForeground(this@ObvoroVpnService)
                stopSelf()
            }
        }

        override fun releaseFailedInitialAttempt(runtimeBundleJson: String): Boolean {
            // True means the binder caller is still waiting. The finally block clears it after a
            // timeout, so a release that starts late sees false and is skipped. The coordinator
            // also gets cancelled::get, so it can stop partway through.
            val cancelled = AtomicBoolean(true)
            var released = false
            val dispatched = try {
                commandDispatcher.dispatchAndAwait(FAILED_INITIAL_ATTEMPT_RELEASE_WAIT_TIMEOUT_MS) {
                    // Skip the release if the caller already stopped waiting.
                    if (cancelled.get()) {
                        released = coordinator.releaseFailedInitialAttempt(runtimeBundleJson, cancelled::get)
                    }
                }
            } finally {
                cancelled.set(false)
            }
            // released is only meaningful when the command finished within the 4.5 s wait.
            if (dispatched) return released
            MetricsLogger.log("initial_attempt_release_timeout")
            return false
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            val callingUid = Binder.getCallingUid()
            if (callingUid != android.os.Process.myUid()) {
                throw SecurityException("Unauthorized caller UID $callingUid")
            }
            return super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * Gives the platform's own binder for the system VpnService bind action only when super
     * returns one. Every other bind gets the app's control binder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == CONTROLLER_INTERFACE) (super.onBind(intent) ?: binder) else binder

    override fun onCreate() {
        super.onCreate()
        TunnelLogger.attachFileSink(this)
        Log.d(TAG, "onCreate — :tunnel process starting")
        notificationController = TunnelNotificationController(
            context = this,
            routingModeProvider = {
                if (::coordinator.isInitialized) coordinator.currentRoutingMode() else null
            },
        )
        // The thread is started before its looper is read. Handler(commandThread.looper) would
        // otherwise have no looper to bind to.
        commandThread = HandlerThread("ObvoroTunnelCommandThread").also(HandlerThread::start)
        val commandHandler = Handler(commandThread.looper)
        // Commands run on the dedicated command thread.
        commandDispatcher = TunnelCommandDispatcher(
            DispatchingHandler(0, commandHandler),
            { Looper.myLooper() == commandThread.looper },
        )
        desiredStateStore = SharedPreferencesDesiredStateStore(this)
        val reconnectAuthority = NativeReconnectAuthority(this)
        val runtimeBundleAdmission = NativeRuntimeBundleAdmission(this)
        userDisconnectEpochFence = NativeUserDisconnectEpochFence(desiredStateStore)

        // Its retry, handoff-restart and pause-retry schedulers all post to commandHandler, so
        // scheduled work runs on the same thread as dispatched commands.
        coordinator = TunnelCoordinator(
            notificationController,
            desiredStateStore,
            VpnServicePolicyStatusProvider(this),
            HandlerRetryScheduler(commandHandler),
            AppSessionRefreshRequester(this, applicationContext.packageName),
            { runtimeBundleJson -> runtimeBundleAdmission.allows(runtimeBundleJson) },
            { runtimeBundleJson -> reconnectAuthority.allows(runtimeBundleJson) },
            reconnectAuthority::bindRefresh,
            SystemClock,
            killProcess = { android.os.Process.killProcess(android.os.Process.myPid()) },
            handoffRestartScheduler = HandlerHandoffRestartScheduler(commandHandler),
            nativeProtocolLoadTracker = ProcessNativeProtocolLoadTracker.INSTANCE,
            bootRestoreEventStore = SharedPreferencesBootRestoreEventStore(this),
            packageName = applicationContext.packageName,
            engineAdapterFactory = DefaultEngineAdapterFactory(
                AndroidLibXrayRuntime(this),
                filesDir,
                AndroidAmneziaBackend(
                    VpnServiceAmneziaTunnelProvider(this),
                    DispatchingHandler(3, this),
                ),
            ),
            connectedProofExecutor = TunnelCoordinatorKt.getConnectedProofExecutor(),
            pauseRetryScheduler = HandlerRetryScheduler(commandHandler),
            schedulePauseWakeup = ::schedulePauseWakeup,
            recordPause = LocalPauseHistory(this)::record,
        )
        // Keeps the returned FileObserver so onDestroy can stop watching. Each change refreshes
        // the widgets and retires a runtime that is no longer authorized, on the command thread.
        reconnectAuthorityObserver = reconnectAuthority.observe {
            ObvoroWidgetUpdates.request(this)
            commandDispatcher.dispatch { coordinator.retireUnauthorizedRuntime() }
        }
        runtimeNetworkMonitor = AndroidRuntimeNetworkMonitor(
            context = applicationContext,
            onEvent = { event ->
                if (::coordinator.isInitialized) {
                    commandDispatcher.dispatch { coordinator.onRuntimeNetworkEvent(event) }
                }
            },
        ).also(AndroidRuntimeNetworkMonitor::start)
    }

    // Arms (or clears, when null) the alarm that resumes the tunnel once a pause ends.
    private fun schedulePauseWakeup(wakeAtMs: Long?) {
        val alarmManager = getSystemService(AlarmManager::class.java)!!
        val intent = createIntent(this, ACTION_RESUME)
        // From Android O on, the alarm starts the service as a foreground service. Both branches
        // use the same request code and intent, so every call refers to the same pending intent.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                this,
                107,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            PendingIntent.getService(
                this,
                107,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Cancelling first means a new wake time replaces any earlier alarm, and a null wake time
        // only clears it.
        alarmManager.cancel(pendingIntent)
        if (wakeAtMs != null) {
            // RTC_WAKEUP with allow-while-idle lets the resume fire at the wall-clock time even
            // while the device is idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeAtMs, pendingIntent)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Watchers are stopped first, so no new commands are dispatched while teardown runs.
        reconnectAuthorityObserver?.stopWatching()
        reconnectAuthorityObserver = null
        runtimeNetworkMonitor?.close()
        runtimeNetworkMonitor = null
        // Waits up to 2.5 s for coordinator.destroy on the command thread. Timeouts and failures
        // are only logged, so the rest of onDestroy always runs.
        runTunnelServiceLifecycleCommand(
            "onDestroy",
            SERVICE_LIFECYCLE_TEARDOWN_TIMEOUT_MS,
            commandDispatcher::dispatchAndAwait,
            coordinator::destroy,
        ) { message, error ->
            if (error == null) {
                Log.w(TAG, message)
            } else {
                Log.w(TAG, message, error)
            }
        }
        ObvoroWidgetRefreshReceiver.request(this)
        if (ObvoroVpnTileRuntimeState.INSTANCE.clear()) {
            ObvoroVpnTileRefresher.INSTANCE.request(this)
        }
        // quitSafely comes after the teardown wait, so commands already queued ahead of it can
        // still drain.
        commandThread.quitSafely()
        notificationController.stopForeground(this)
        super.onDestroy()
    }

    override fun onRevoke() {
        // Consent is read before teardown and handed to the coordinator. This lets it tell a
        // revoke that left VPN permission in place from one that removed it.
        val consentStillGranted = VpnConsent.hasActivateVpnAppOp(this)
        Log.i(
            TAG,
            "onRevoke — system revoked VPN session (consentStillGranted=$consentStillGranted)",
        )
        runTunnelServiceLifecycleCommand(
            "onRevoke",
            SERVICE_LIFECYCLE_TEARDOWN_TIMEOUT_MS,
            commandDispatcher::dispatchAndAwait,
            { coordinator.onSystemRevoked(consentStillGranted) },
        ) { message, error ->
            if (error == null) {
                Log.w(TAG, message)
            } else {
                Log.w(TAG, message, error)
            }
        }
        notificationController.stopForeground(this)
        stopSelf()
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d(TAG, "onStartCommand action=$action flags=$flags startId=$startId")

        // Entering the foreground is done before any action is handled. If it fails, this start is
        // stopped and not restarted.
        if (!notificationController.startForeground(this)) {
            Log.w(TAG, "Unable to enter foreground; stopping tunnel service before host start")
            stopSelf(startId)
            return Service.START_NOT_STICKY
        }

        when (action) {
            ACTION_FORGET_REUSABLE_RUNTIME_PROFILE -> {
                restoreHandledForProcessLifetime = true
                commandDispatcher.dispatch {
                    coordinator.forgetReusableRuntimeProfile()
                    if (coordinator.snapshot().phase == TunnelPhase.idle) {
                        notificationController.stopForeground(this)
                        stopSelf(startId)
                    }
                }
                return Service.START_NOT_STICKY
            }

            ACTION_DISCONNECT -> {
                restoreHandledForProcessLifetime = true
                // Stored at once on the calling thread, so a shade connect arriving before the
                // dispatched disconnect runs is already guarded. The command then replaces it with
                // the epoch returned by the fence.
                val requestedAtMs = System.currentTimeMillis()
                lastShadeDisconnectAtMs = requestedAtMs
                commandDispatcher.dispatch {
                    val userDisconnectEpoch = userDisconnectEpochFence.record(requestedAtMs)
                    lastShadeDisconnectAtMs = userDisconnectEpoch
                    coordinator.disconnect(userDisconnectEpoch)
                    val consentGranted = VpnConsent.hasActivateVpnAppOp(this)
                    // The service stays in the foreground with its notification only when the
                    // policy asks to keep the disconnected notification for this stored state and
                    // consent.
                    if (!TunnelShadeDirectConnectPolicy.shouldKeepDisconnectedNotificationAfterShadeDisconnect(
                            state = desiredStateStore.load(),
                            permissionGranted = consentGranted,
                        )
                    ) {
                        notificationController.stopForeground(this)
                        stopSelf(startId)
                    }
                }
                return Service.START_NOT_STICKY
            }

            ACTION_RESUME -> {
                restoreHandledForProcessLifetime = true
                commandDispatcher.dispatch {
                    coordinator.restoreDesiredState()
                    coordinator.resume()
                }
                return Service.START_STICKY
            }

            ACTION_PAUSE -> {
                restoreHandledForProcessLifetime = true
                // Uses 5 minutes when the intent has no pause_minutes extra.
                val pauseMinutes = intent!!.getLongExtra(EXTRA_PAUSE_MINUTES, 5L)
                commandDispatcher.dispatch { coordinator.pause(pauseMinutes, "manual", null) }
                return Service.START_STICKY
            }

            ACTION_CONNECT_FROM_SHADE -> {
                restoreHandledForProcessLifetime = true
                val nowMs = System.currentTimeMillis()
                // Example: a disconnect at 10_000 ms and a connect at 11_000 ms gives a gap of
                // 1_000 ms, which is under 1_500 ms, so the connect is ignored. At 11_600 ms it is
                // allowed.
                val shouldAllow = shouldAllowShadeConnectAfterRecentDisconnect(
                    nativeDisconnectRequestedAtElapsedMs = lastShadeDisconnectAtMs,
                    nowElapsedMs = nowMs,
                    shadeConnectDelayFloorMs = SHADE_DISCONNECT_CONNECT_GUARD_WINDOW_MS,
                )
                if (!shouldAllow) {
                    Log.i(
                        TAG,
                        "Ignoring $ACTION_CONNECT_FROM_SHADE due to recent $ACTION_DISCONNECT " +
                            "lastShadeDisconnectAtMs=$lastShadeDisconnectAtMs nowMs=$nowMs",
                    )
                    return Service.START_STICKY
                }
                // Clearing the guard lets the next shade connect through without any timing check.
                lastShadeDisconnectAtMs = null
                commandDispatcher.dispatch {
                    coordinator.connectFromReusableRuntimeProfile(
                        vpnConsentGranted = VpnConsent.probe(this).isGranted(),
                    )
                }
                return Service.START_STICKY
            }

            else -> {}
        }

        // Other actions, including RESTORE_DESIRED_STATE, START_FOREGROUND and a null intent from
        // a sticky restart, reach this decision. The decider also receives the action.
        val desiredState = desiredStateStore.load()
        val decision = BootRestoreDecider.INSTANCE.serviceDecisionFor(
            action,
            restoreHandledForProcessLifetime,
            desiredState,
            NativeReconnectAuthority(this).allows(desiredState.runtimeBundleJson),
            TunnelBootIdentity.INSTANCE.read(this),
        )
        if (decision != ServiceRestoreDecision.Skip) {
            restoreHandledForProcessLifetime = true
            commandDispatcher.dispatch {
                coordinator.restoreDesiredState()
            }
            return Service.START_STICKY
        }

        // This is a system restart with nothing to restore and no command handled in this process,
        // so the service stops and does not ask to be restarted.
        if (intent == null && !restoreHandledForProcessLifetime) {
            notificationController.stopForeground(this)
            stopSelf(startId)
            return Service.START_NOT_STICKY
        }

        return Service.START_STICKY
    }

    companion object {
        const val ACTION_CONNECT_FROM_SHADE = "com.obvoro.client.tunnel.action.CONNECT_FROM_SHADE"
        const val ACTION_DISCONNECT = "com.obvoro.client.tunnel.action.DISCONNECT"
        const val ACTION_FORGET_REUSABLE_RUNTIME_PROFILE =
            "com.obvoro.client.tunnel.action.FORGET_REUSABLE_RUNTIME_PROFILE"
        const val ACTION_PAUSE = "com.obvoro.client.tunnel.action.PAUSE"
        const val ACTION_RESTORE_DESIRED_STATE = "com.obvoro.client.tunnel.action.RESTORE_DESIRED_STATE"
        const val ACTION_RESUME = "com.obvoro.client.tunnel.action.RESUME"
        const val ACTION_START_FOREGROUND = "com.obvoro.client.tunnel.action.START_FOREGROUND"
        const val EXTRA_PAUSE_MINUTES = "pause_minutes"

        private const val CONTROLLER_INTERFACE = "android.net.VpnService"
        /**
         * Minimum gap between a shade disconnect and a shade connect that is accepted, used by
         * shouldAllowShadeConnectAfterRecentDisconnect.
         */
        private const val SHADE_DISCONNECT_CONNECT_GUARD_WINDOW_MS = 1_500L
        private const val FLUTTER_PAUSE_ACK_TIMEOUT_MS = 30_000L
        private const val FAILED_INITIAL_ATTEMPT_RELEASE_WAIT_TIMEOUT_MS = 4_500L
        private const val FORGET_RUNTIME_PROFILE_WAIT_TIMEOUT_MS = 1_500L
        private const val SERVICE_LIFECYCLE_TEARDOWN_TIMEOUT_MS = 2_500L

        private const val TAG = "ObvoroVpnService"

        /** The command thread's poster: runs the command on the handler's thread. */
        @JvmStatic
        fun postCommand(handler: Handler, command: () -> Any?): Boolean = handler.post { command() }

        /** Keeps a socket out of the tunnel. */
        @JvmStatic
        fun protectSocket(service: ObvoroVpnService, socketFd: Int): Boolean = service.protect(socketFd)

        fun createIntent(context: Context, action: String): Intent {
            return Intent(context, ObvoroVpnService::class.java).setAction(action)
        }
    }

}

internal fun awaitReusableRuntimeProfileForget(
    timeoutMs: Long,
    awaitCompletion: (Long, () -> Unit) -> Boolean,
    onComplete: () -> Unit,
    warn: (String) -> Unit = {},
) {
    // Returns quietly on completion. On timeout it warns and throws RemoteException, which the
    // binder client receives.
    if (awaitCompletion(timeoutMs, onComplete)) return
    warn("Timed out waiting for forgetResumableRuntimeProfile completion")
    throw RemoteException("Timed out waiting for forgetResumableRuntimeProfile completion")
}

internal fun shouldAllowShadeConnectAfterRecentDisconnect(
    nativeDisconnectRequestedAtElapsedMs: Long?,
    nowElapsedMs: Long,
    shadeConnectDelayFloorMs: Long,
): Boolean {
    // Without a recorded disconnect, or with a non-positive window, the connect is always allowed.
    val requestedAt = nativeDisconnectRequestedAtElapsedMs ?: return true
    if (shadeConnectDelayFloorMs <= 0L) return true
    // The boundary is inclusive: a gap equal to the window is allowed.
    return nowElapsedMs - requestedAt >= shadeConnectDelayFloorMs
}

internal fun shouldRejectFlutterConnectAfterNativeUserDisconnect(
    nativeUserDisconnectAtEpochMs: Long?,
    flutterCommandIssuedAtEpochMs: Long?,
): Boolean {
    if (flutterCommandIssuedAtEpochMs == null) return false
    val nativeUserDisconnectAtEpochMs = nativeUserDisconnectAtEpochMs ?: return true
    return nativeUserDisconnectAtEpochMs <= flutterCommandIssuedAtEpochMs
}

internal fun runTunnelServiceLifecycleCommand(
    action: String,
    timeoutMs: Long,
    awaitCompletion: (Long, () -> Unit) -> Boolean,
    onComplete: () -> Unit,
    warn: (String, Throwable?) -> Unit = { _, _ -> },
): Boolean {
    // Returns true only when the command finished in time. A timeout warns with a null error, and
    // any Throwable thrown while waiting is logged and turned into false rather than rethrown, so
    // callers' teardown continues.
    return try {
        val completed = awaitCompletion(timeoutMs, onComplete)
        if (!completed) {
            warn("Timed out waiting for tunnel service lifecycle command action=$action timeoutMs=$timeoutMs", null)
        }
        completed
    } catch (error: Throwable) {
        warn("Tunnel service lifecycle command failed action=$action error=${error.message ?: error.javaClass.simpleName}", error)
        false
    }
}
