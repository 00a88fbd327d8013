/*
 * Builds the PendingIntent behind each home-screen widget button. Connect opens the shortcut
 * activity with a stamped connect action. Disconnect, Pause and Resume reuse the tunnel
 * notification controller's intents. Open App launches the app itself.
 */
package com.obvoro.client.tunnel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ObvoroWidgetActions {
    fun pendingIntent(context: Context, action: ObvoroWidgetAction): PendingIntent {
        return when (action) {
            // Request codes 310 and 311 differ, so the Connect and Open App activity
            // PendingIntents stay distinct, and FLAG_UPDATE_CURRENT refreshes their extras.
            ObvoroWidgetAction.Connect -> PendingIntent.getActivity(
                context,
                310,
                Intent(context, ObvoroVpnShortcutActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .also { intent ->
                        ObvoroAppIntents.INSTANCE.stampConnectionAction(
                            context,
                            intent,
                            ObvoroConnectionAction.connect,
                        )
                    },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            ObvoroWidgetAction.Disconnect -> TunnelNotificationController(context).disconnectPendingIntent()
            ObvoroWidgetAction.Pause -> TunnelNotificationController(context).protectionPendingIntent(TunnelNotificationActionPolicy.PAUSE_MINUTES)
            ObvoroWidgetAction.Resume -> {
                // Without the VPN app-op, resuming could not start the tunnel, so Resume reuses
                // the Connect activity intent.
                if (VpnConsent.hasActivateVpnAppOp(context)) {
                    TunnelNotificationController(context).protectionPendingIntent()
                } else {
                    pendingIntent(context, ObvoroWidgetAction.Connect)
                }
            }
            // If the package has no launch intent, the main activity is named explicitly.
            ObvoroWidgetAction.OpenApp -> PendingIntent.getActivity(
                context,
                311,
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent().setClassName(context.packageName, "com.obvoro.client.MainActivity"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
