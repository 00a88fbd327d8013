/*
 * Builds and posts the ongoing VPN status notification, and uses the same notification to put the
 * hosting service into the foreground. Each snapshot update refreshes the quick-settings tile and
 * widgets, then rebuilds the notification. Its tap target and action buttons come from policy
 * objects that are given the snapshot, the stored desired state and whether the VPN app-op is
 * granted. Each button and tap is a PendingIntent that starts the VPN service or launches the app,
 * under its own request code. The channel is created in the constructor, before any notify or
 * startForeground call can use it, and a traffic helper keeps the last byte-counter sample to turn
 * deltas into per-second rates.
 */
package com.obvoro.client.tunnel

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.format.Formatter
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlin.math.roundToLong

/**
 * nowMsProvider is the clock used for traffic rate timing, so tests can inject time;
 * routingModeProvider supplies the mode handed to the action policy on every rebuild and defaults
 * to "smart".
 */
class TunnelNotificationController(
    private val context: Context,
    private val nowMsProvider: () -> Long = { System.currentTimeMillis() },
    private val routingModeProvider: () -> String? = { "smart" },
    ) : TunnelNotificationSink {
        // supported is true only on API 33+, where notifications need a runtime permission, so
        // granted is null below that. channelBlocked is null below API 26, and it is false when
        // the channel does not exist yet, because a null importance never equals IMPORTANCE_NONE.
        data class ForegroundNotificationStatus(
            val checked: Boolean = true,
            val supported: Boolean,
            val granted: Boolean?,
            val appNotificationsEnabled: Boolean,
            val channelBlocked: Boolean?,
        ) {
            /**
             * Null fields are left out of the map rather than stored as null, so a reader sees the
             * key as absent.
             */
            fun toMap(): Map<String, Any> =
                buildMap {
                    put("checked", checked)
                    put("supported", supported)
                    granted?.let { put("granted", it) }
                    put("app_notifications_enabled", appNotificationsEnabled)
                    channelBlocked?.let { put("channel_blocked", it) }
                }
        }

        companion object {
            const val CHANNEL_ID = "obvoro_tunnel"
            const val NOTIFICATION_ID = 1
            private const val TAG = "TunnelNotifCtrl"
            /**
             * Upper bound for a computed rate, so a tiny time delta cannot produce an absurd
             * figure.
             */
            private const val MAX_TRAFFIC_RATE_BYTES_PER_SECOND = 1_000_000_000L
            /**
             * Every notification PendingIntent gets a distinct request code, because with
             * FLAG_UPDATE_CURRENT two intents sharing a code and target would overwrite each
             * other; pause and resume use the separate 200-plus range.
             */
            private const val REQUEST_OPEN_APP = 100
            private const val REQUEST_CONNECT_IN_APP = 101
            private const val REQUEST_DISCONNECT = 102
            private const val REQUEST_SWITCH_SMART = 103
            private const val REQUEST_SWITCH_FULL = 104
            private const val REQUEST_CONNECT_FROM_SHADE_CONTENT = 105
            private const val REQUEST_CONNECT_FROM_SHADE_ACTION = 106

            /**
             * Reads the live permission and channel state on each call, without needing a
             * controller instance, so callers can check whether the foreground notification will
             * be visible.
             */
            fun readForegroundNotificationStatus(context: Context): ForegroundNotificationStatus {
                val appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val channelBlocked =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        manager
                            .getNotificationChannel(CHANNEL_ID)
                            ?.importance == NotificationManager.IMPORTANCE_NONE
                    } else {
                        null
                    }
                val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                val granted =
                    if (supported) {
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) == PackageManager.PERMISSION_GRANTED
                    } else {
                        null
                    }
                return ForegroundNotificationStatus(
                    supported = supported,
                    granted = granted,
                    appNotificationsEnabled = appNotificationsEnabled,
                    channelBlocked = channelBlocked,
                )
            }
        }

        data class TrafficSample(
            val sessionKey: String,
            val recordedAtMs: Long,
            val bytesUp: Long,
            val bytesDown: Long,
        )

        data class TrafficPresentation(
            val compact: String,
            val expanded: String,
        )
        // Holds the sample from the previous traffic computation. It is read and replaced without
        // locking, so calls are expected on a single thread.
        private var lastTrafficSample: TrafficSample? = null
        // LazyThreadSafetyMode.NONE skips synchronization, which also relies on single-threaded
        // use.
        private val desiredStateStore: DesiredStateStore by lazy(LazyThreadSafetyMode.NONE) {
            SharedPreferencesDesiredStateStore(context)
        }

        // The channel must exist on API 26+ before anything is posted to CHANNEL_ID.
        init {
            createNotificationChannel()
        }

        // The tile refresh is requested only when record reports a change, while widgets are asked
        // to update on every snapshot.
        override fun updateSnapshot(snapshot: TunnelSnapshot) {
            if (ObvoroVpnTileRuntimeState.INSTANCE.record(snapshot)) {
                ObvoroVpnTileRefresher.INSTANCE.request(context)
            }
            ObvoroWidgetUpdates.request(context)
            val notification =
                buildNotification(
                    title =
                        TunnelNotificationStatusFormatter.INSTANCE.contentTitle(context),
                    text =
                        TunnelNotificationStatusFormatter.INSTANCE.contentText(
                            context,
                            snapshot,
                        ),
                    snapshot = snapshot,
                )
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing NOTIFICATION_ID replaces the notification that startForeground posted
            // instead of adding a second one.
            manager.notify(NOTIFICATION_ID, notification)
        }

        // Posts an idle-phase notification so the service can enter the foreground before any real
        // snapshot exists. Any throwable from the call is logged and turned into false, leaving
        // the caller to decide how to react.
        fun startForeground(service: Service): Boolean {
            val initialSnapshot = TunnelSnapshot(phase = TunnelPhase.idle)
            val notification =
                buildNotification(
                    title = TunnelNotificationStatusFormatter.INSTANCE.contentTitle(context),
                    text =
                        TunnelNotificationStatusFormatter.INSTANCE.contentText(
                            context,
                            initialSnapshot,
                        ),
                    snapshot = initialSnapshot,
                )
            return runCatching {
                val serviceType =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    } else {
                        0
                    }
                ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, serviceType)
                Log.d(TAG, "startForeground called")
                true
            }.getOrElse { error ->
                TunnelLogger.w(TAG, "Failed to enter VPN foreground state", error)
                false
            }
        }

        // STOP_FOREGROUND_REMOVE also dismisses the notification rather than leaving it detached
        // from the service.
        fun stopForeground(service: Service) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }

        // snapshot may be null, and it is passed on as is to both shade policies and the action
        // policy.
        private fun buildNotification(
            title: String,
            text: String,
            snapshot: TunnelSnapshot? = null,
        ): Notification {
            // Desired state is reloaded from storage on every rebuild, so buttons reflect the
            // latest saved intent.
            val desiredState = desiredStateStore.load()
            val applicationContext = context.applicationContext
            val directRuntimeNoticeAllowed = VpnConsent.hasActivateVpnAppOp(applicationContext)
            val connectAction =
                TunnelShadeDirectConnectPolicy.notificationConnectAction(
                    snapshot,
                    desiredState,
                    directRuntimeNoticeAllowed,
                )
            val primaryTap =
                TunnelShadeDirectConnectPolicy.notificationPrimaryTap(
                    snapshot,
                    desiredState,
                    directRuntimeNoticeAllowed,
                )
            // BigTextStyle lets the same text expand when it does not fit on one line.
            val builder =
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setSmallIcon(R.drawable.ic_stat_obvoro)
            // The primary tap either opens the app or starts a connect from the shade, as the
            // policy decides.
            builder.setContentIntent(
                when (primaryTap) {
                    TunnelNotificationPrimaryTapTarget.openApp ->
                        openAppPendingIntent(REQUEST_OPEN_APP)
                    TunnelNotificationPrimaryTapTarget.connectFromShade ->
                        connectFromShadePendingIntent(
                            REQUEST_CONNECT_FROM_SHADE_CONTENT,
                        )
                },
            )
            // Ongoing keeps the notification from being swiped away, and only-alert-once keeps
            // frequent snapshot updates silent. Low priority mirrors the channel importance on
            // pre-O devices.
            builder.setOngoing(true)
            builder.setOnlyAlertOnce(true)
            builder.setPriority(Notification.PRIORITY_LOW)
            builder.setCategory(Notification.CATEGORY_SERVICE)
            // Buttons are added in the order the policy returns them.
            TunnelNotificationActionPolicy
                .actionsFor(
                    snapshot = snapshot,
                    routingMode = routingModeProvider(),
                    connectAction = connectAction,
                )
                .forEach { quickAction ->
                    when (quickAction) {
                        TunnelNotificationQuickAction.resume ->
                            builder.addAction(
                                android.R.drawable.ic_media_play,
                                context.getString(R.string.widget_action_resume),
                                protectionPendingIntent(null),
                            )
                        // PAUSE_MINUTES must be one of PausePolicy's durations, or
                        // protectionPendingIntent throws while the notification is being built.
                        TunnelNotificationQuickAction.pause ->
                            builder.addAction(
                                android.R.drawable.ic_media_pause,
                                context.getString(R.string.widget_action_pause),
                                protectionPendingIntent(TunnelNotificationActionPolicy.PAUSE_MINUTES),
                            )
                        TunnelNotificationQuickAction.disconnect ->
                            builder.addAction(
                                android.R.drawable.ic_menu_close_clear_cancel,
                                context.getString(R.string.widget_action_disconnect),
                                disconnectPendingIntent(),
                            )
                        // Uses REQUEST_CONNECT_IN_APP, which makes openAppPendingIntent stamp the
                        // quick-connect marker by default.
                        TunnelNotificationQuickAction.connectInApp ->
                            builder.addAction(
                                android.R.drawable.ic_media_play,
                                context.getString(R.string.widget_action_connect),
                                openAppPendingIntent(REQUEST_CONNECT_IN_APP),
                            )
                        // The button gets its own request code, separate from the content tap's,
                        // so both connect-from-shade intents stay distinct.
                        TunnelNotificationQuickAction.connectFromShade ->
                            builder.addAction(
                                android.R.drawable.ic_media_play,
                                context.getString(R.string.widget_action_connect),
                                connectFromShadePendingIntent(
                                    REQUEST_CONNECT_FROM_SHADE_ACTION,
                                ),
                            )
                    }
                }
            return builder.build()
        }

        private fun createNotificationChannel() {
            // Channels exist only from API 26; older versions use the builder priority instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    TunnelNotificationStatusFormatter.INSTANCE.contentTitle(context),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    setShowBadge(false)
                }
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists keeps the user's importance setting, so a
            // blocked channel stays blocked, and readForegroundNotificationStatus reports it.
            manager.createNotificationChannel(channel)
        }

        // On API 26+ the service is started through getForegroundService, because a plain
        // background start from a notification can be refused; the service then has to enter the
        // foreground itself.
        fun disconnectPendingIntent(): PendingIntent {
            val intent = ObvoroVpnService.createIntent(
                context,
                "com.obvoro.client.tunnel.action.DISCONNECT",
            )
            val flags = pendingIntentFlags()
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    context,
                    REQUEST_DISCONNECT,
                    intent,
                    flags,
                )
            } else {
                PendingIntent.getService(context, REQUEST_DISCONNECT, intent, flags)
            }
        }

        // requestCode separates the content-tap and action-button variants of the same connect
        // intent.
        private fun connectFromShadePendingIntent(requestCode: Int): PendingIntent {
            val intent =
                ObvoroVpnService.createIntent(
                    context,
                    TunnelShadeDirectConnectIntents.INSTANCE.connectFromShadeAction(),
                )
            return PendingIntent.getService(
                context,
                requestCode,
                intent,
                pendingIntentFlags(),
            )
        }

        // null means resume and sends pause_minutes 0. Any other value must be one of
        // PausePolicy's durations, or IllegalArgumentException is thrown.
        fun protectionPendingIntent(durationMinutes: Long? = null): PendingIntent {
            if (durationMinutes != null && !PausePolicy.INSTANCE.durations.contains(durationMinutes)) {
                throw IllegalArgumentException("pause_duration_invalid")
            }
            val action = if (durationMinutes == null) {
                "com.obvoro.client.tunnel.action.RESUME"
            } else {
                "com.obvoro.client.tunnel.action.PAUSE"
            }
            val intent = ObvoroVpnService.createIntent(context, action)
                .putExtra("pause_minutes", durationMinutes ?: 0L)
            // Request code is offset by the pause duration so each action keeps its own PendingIntent.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Worked example: a 30-minute pause gets request code 230, and resume gets 200.
                PendingIntent.getForegroundService(
                    context,
                    200 + (durationMinutes ?: 0L).toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            } else {
                PendingIntent.getService(
                    context,
                    200 + (durationMinutes ?: 0L).toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        }

        // quickConnect defaults to true only for REQUEST_CONNECT_IN_APP. routingMode is stamped
        // only when given.
        private fun openAppPendingIntent(
            requestCode: Int,
            quickConnect: Boolean = requestCode == REQUEST_CONNECT_IN_APP,
            routingMode: String? = null,
        ): PendingIntent {
            val launchIntent =
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent().setPackage(context.packageName)
            // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP
            // reuses an instance already on top.
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            if (quickConnect) {
                ObvoroAppIntents.INSTANCE.stampQuickConnect(context, launchIntent)
            }
            routingMode?.let { mode ->
                ObvoroAppIntents.INSTANCE.stampRoutingMode(context, launchIntent, mode)
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                launchIntent,
                pendingIntentFlags(),
            )
        }

        // FLAG_IMMUTABLE gives the explicit mutability newer Android versions require.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        private fun pendingIntentFlags(): Int =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Returns null, and forgets the stored sample, for phases without traffic. Otherwise it
        // gives a live rate when the previous sample belongs to the same session, and falls back
        // to session totals when no rate can be computed.
        private fun buildTrafficPresentation(snapshot: TunnelSnapshot): TrafficPresentation? {
            if (!TunnelNotificationControllerKt.supportsTrafficPresentation(snapshot.phase)) {
                lastTrafficSample = null
                return null
            }

            val sessionTraffic =
                if (TunnelNotificationControllerKt.hasTrafficCounters(snapshot)) {
                    formatTrafficPair(
                        bytesUp = snapshot.bytesUp,
                        bytesDown = snapshot.bytesDown,
                        perSecond = false,
                    )
                } else {
                    null
                }

            // A null session key clears the stored sample, so the next call cannot compute a rate
            // against stale data.
            val sessionKey = TunnelNotificationControllerKt.notificationSessionKey(snapshot)
            val recordedAtMs = nowMsProvider()
            // The previous sample is kept in a local because lastTrafficSample is overwritten
            // before the comparison below.
            val previousSample = lastTrafficSample
            lastTrafficSample =
                sessionKey?.let {
                    TrafficSample(
                        sessionKey = it,
                        recordedAtMs = recordedAtMs,
                        bytesUp = snapshot.bytesUp,
                        bytesDown = snapshot.bytesDown,
                    )
                }

            if (sessionKey != null &&
                previousSample != null &&
                previousSample.sessionKey == sessionKey
            ) {
                val deltaMs = recordedAtMs - previousSample.recordedAtMs
                val deltaUp = snapshot.bytesUp - previousSample.bytesUp
                val deltaDown = snapshot.bytesDown - previousSample.bytesDown
                // Requires forward time and non-decreasing counters; a counter reset yields a
                // negative delta and falls back to session totals. Example: previous at 1,000 ms
                // with 10,000 bytes down, now at 3,000 ms with 30,000 bytes down gives 20,000
                // bytes over 2,000 ms, which is 10,000 B/s.
                if (deltaMs > 0L && deltaUp >= 0L && deltaDown >= 0L) {
                    val bytesUpPerSecond = boundedBytesPerSecond(deltaUp, deltaMs)
                    val bytesDownPerSecond = boundedBytesPerSecond(deltaDown, deltaMs)
                    val currentTraffic =
                        formatTrafficPair(
                            bytesUp = bytesUpPerSecond,
                            bytesDown = bytesDownPerSecond,
                            perSecond = true,
                        )
                    return TrafficPresentation(
                        compact = currentTraffic,
                        expanded =
                            buildList {
                                // The expanded text puts the current rate ("Сейчас") on one line
                                // and the session total ("За сессию") on the next when counters
                                // exist.
                                add("Сейчас: $currentTraffic")
                                sessionTraffic?.let { add("За сессию: $it") }
                            }.joinToString("\n"),
                    )
                }
                sessionTraffic?.let { return sessionTrafficPresentation(it) }
            } else {
                sessionTraffic?.let { return sessionTrafficPresentation(it) }
            }
            return null
        }

        // Both forms carry the same totals; only the expanded one has the session label.
        private fun sessionTrafficPresentation(sessionTraffic: String): TrafficPresentation =
            TrafficPresentation(
                compact = sessionTraffic,
                expanded = "За сессию: $sessionTraffic",
            )

        // Scales bytes per millisecond to bytes per second, rounds, and clamps to 0 through
        // MAX_TRAFFIC_RATE_BYTES_PER_SECOND. Example: 5,000 bytes over 2,000 ms gives 2,500. A
        // non-positive interval yields 0.
        private fun boundedBytesPerSecond(deltaBytes: Long, deltaMs: Long): Long {
            if (deltaMs <= 0L) return 0L
            return (deltaBytes.toDouble() * 1_000.0 / deltaMs.toDouble())
                .roundToLong()
                .coerceIn(0L, MAX_TRAFFIC_RATE_BYTES_PER_SECOND)
        }

        private fun formatBytes(bytes: Long): String {
            // Negative counts are shown as zero, and the output uses the platform's locale-aware
            // short size format.
            val clamped = if (bytes < 0) 0L else bytes
            return Formatter.formatShortFileSize(context, clamped)
        }

        // Download comes first, then upload. Callers pass named arguments, since the first two
        // parameters share a type. The "/с" suffix marks per-second values.
        private fun formatTrafficPair(
            bytesDown: Long,
            bytesUp: Long,
            perSecond: Boolean,
        ): String {
            val suffix = if (perSecond) "/с" else ""
            return "↓ ${formatBytes(bytesDown)}$suffix ↑ ${formatBytes(bytesUp)}$suffix"
        }

        // Appends the compact traffic after a bullet separator; with no presentation the text is
        // returned unchanged.
        private fun mergeTrafficIntoContentText(
            text: String,
            trafficPresentation: TrafficPresentation?,
        ): String = trafficPresentation?.let { "$text • ${it.compact}" } ?: text

        // Puts the expanded traffic lines below the text for the big-text style.
        private fun mergeTrafficIntoBigText(
            text: String,
            trafficPresentation: TrafficPresentation?,
        ): String = trafficPresentation?.let { "$text\n${it.expanded}" } ?: text

        // Opens the app with a routing mode stamped and quick connect turned off.
        private fun routingModePendingIntent(
            routingMode: String,
            requestCode: Int,
        ): PendingIntent =
            openAppPendingIntent(
                requestCode = requestCode,
                quickConnect = false,
                routingMode = routingMode,
            )
    }
