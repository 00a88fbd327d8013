/*
 * Routes a tile, shade or quick-settings tap to the VPN service as a foreground intent. A stored
 * pause deadline wins and sends a resume when no explicit action is given. Otherwise the tap
 * policy picks disconnect, direct connect or opening the app, and an explicit action that
 * disagrees with that pick is dropped. The caller's fallback runs when the app must open or a
 * direct connect start reports failure.
 */
package com.obvoro.client.tunnel

import android.content.Context

/** Dispatches tile/shade/quick-settings entry actions to [ObvoroVpnService]. */
object ObvoroVpnEntryActions {

    fun dispatch(
        context: Context,
        action: ObvoroConnectionAction? = null,
        tag: String,
        onConnectFallback: () -> Unit,
    ) {
        val desiredState = SharedPreferencesDesiredStateStore(context).load()
        // An explicit action skips this branch, so a requested connect or disconnect is checked
        // against the tap policy even while paused.
        if (action == null && desiredState.pauseUntilEpochMs != null) {
            TunnelServiceStarter.INSTANCE.startForegroundIntent(
                context,
                ObvoroVpnService.createIntent(context, "com.obvoro.client.tunnel.action.RESUME"),
                "${tag}_resume",
            )
            return
        }

        val tileTap = TunnelShadeDirectConnectPolicy.quickSettingsTap(
            SharedPreferencesDesiredStateStore(context).load(),
            VpnConsent.hasActivateVpnAppOp(context),
            ObvoroVpnTileRuntimeState.INSTANCE.currentPhase(),
        )
        // For example, action connect with tile target disconnect gives null, so a connect request
        // never triggers a disconnect; a null action passes the tile target through unchanged.
        val forced = when {
            action == ObvoroConnectionAction.connect &&
                tileTap == TunnelQuickSettingsTapTarget.disconnect -> null
            action == ObvoroConnectionAction.disconnect &&
                tileTap != TunnelQuickSettingsTapTarget.disconnect -> null
            else -> tileTap
        }
        when (forced) {
            TunnelQuickSettingsTapTarget.disconnect -> {
                TunnelServiceStarter.INSTANCE.startForegroundIntent(
                    context,
                    ObvoroVpnService.createIntent(context, "com.obvoro.client.tunnel.action.DISCONNECT"),
                    "${tag}_disconnect",
                )
            }
            TunnelQuickSettingsTapTarget.connectFromShade -> {
                val started = TunnelServiceStarter.INSTANCE.startForegroundIntent(
                    context,
                    ObvoroVpnService.createIntent(
                        context,
                        TunnelShadeDirectConnectIntents.INSTANCE.connectFromShadeAction(),
                    ),
                    "${tag}_connect",
                )
                if (!started) {
                    onConnectFallback.invoke()
                }
            }
            TunnelQuickSettingsTapTarget.openApp -> {
                onConnectFallback.invoke()
            }
            // The requested action contradicts the current tile target: nothing to do.
            null -> Unit
        }
    }
}
