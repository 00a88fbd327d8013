/*
 * Backs a Quick Settings tile that toggles the tunnel and shows its status. A tap runs the shared
 * entry dispatch and then refreshes the tile, first asking the user to unlock if the device is
 * locked. openAppForConnect is passed as the connect fallback. The tile's look comes from three
 * inputs: the stored desired state, whether the VPN app-op is granted, and the current runtime
 * phase. The direct-connect policy turns these into a tap target, and the tile shows as active
 * exactly when that target is disconnect.
 */
package com.obvoro.client.tunnel

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

class ObvoroVpnTileService : TileService() {
    override fun onClick() {
        super.onClick()
        val action = {
            ObvoroVpnEntryActions.dispatch(
                context = this,
                tag = "quick_settings",
                onConnectFallback = ::openAppForConnect,
            )
            updateTile()
        }
        // unlockAndRun defers the dispatch and tile refresh until the user unlocks, so nothing
        // runs from the lock screen.
        if (isLocked) {
            unlockAndRun { action() }
        } else {
            action()
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // The tile is refreshed each time it becomes visible, so state changes made while it was
        // hidden show up.
        updateTile()
    }

    /**
     * Lazy creation defers building the store, which takes this service as its context, until
     * first use rather than construction.
     */
    private val desiredStateStore: DesiredStateStore by lazy { SharedPreferencesDesiredStateStore(this) }

    private fun openAppForConnect() {
        val intent = ObvoroAppIntents.INSTANCE.quickConnectLaunchIntent(this)
        // The launcher receives three callbacks: one starts the activity and collapses the shade,
        // one does a plain startActivity, and one logs a warning with an optional error.
        SafeTileActivityLauncher.INSTANCE.launch(
            intent,
            { launchIntent: android.content.Intent ->
                val activityIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // From API 34 the collapse call takes a PendingIntent, and the Intent overload is
                // deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(activityIntent)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(launchIntent)
                }
            },
            { launchIntent: android.content.Intent -> startActivity(launchIntent) },
            { message: String, error: Throwable? -> Log.w(TAG, message, error) },
        )
    }

    private fun updateTile() {
        // qsTile is null when the tile is not bound, and then there is nothing to update.
        val tile = qsTile ?: return
        val desiredState = desiredStateStore.load()
        val hasActivateVpnAppOp = VpnConsent.hasActivateVpnAppOp(applicationContext)
        val phase = ObvoroVpnTileRuntimeState.INSTANCE.currentPhase()
        val tapTarget = TunnelShadeDirectConnectPolicy.quickSettingsTap(
            state = desiredState,
            permissionGranted = hasActivateVpnAppOp,
            snapshotPhase = phase,
        )
        val desired = tapTarget == TunnelQuickSettingsTapTarget.disconnect
        tile.state = if (desired) {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }
        tile.label = getString(R.string.brand_name)
        // Tile subtitles exist only from API 29, so older versions show just the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val subtitle = when (phase) {
                TunnelPhase.connected,
                TunnelPhase.degraded,
                -> R.string.widget_status_connected
                TunnelPhase.resolvingRuntimeBundle,
                TunnelPhase.installingProfile,
                TunnelPhase.startingHost,
                TunnelPhase.armingKillSwitch,
                TunnelPhase.handshaking,
                -> R.string.widget_status_connecting
                TunnelPhase.reconnecting,
                -> R.string.widget_status_connecting
                TunnelPhase.disconnecting,
                -> R.string.widget_status_connecting
                TunnelPhase.blocked,
                -> R.string.widget_action_open
                TunnelPhase.permissionRequired,
                -> R.string.widget_action_open
                TunnelPhase.error,
                -> R.string.widget_action_open
                // With no active phase, the subtitle follows the policy result, for example
                // Connected when a tap would disconnect.
                TunnelPhase.idle,
                null,
                ->
                    if (desired) R.string.widget_status_connected else R.string.widget_status_disconnected
            }
            tile.subtitle = getString(subtitle)
            if (phase == TunnelPhase.idle && !desired) {
                tile.subtitle = getString(R.string.widget_status_disconnected)
            }
        }
        tile.updateTile()
    }

    companion object {
        private const val TAG = "AcmeVpnTile"
    }
}
