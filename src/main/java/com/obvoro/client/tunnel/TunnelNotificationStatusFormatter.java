/*
 * Produces the notification's title and body text. contentText checks for a pause first: an active
 * pause shows its end time in the device's time format. Otherwise the phase picks one of three
 * status strings, connecting, connected or disconnected. contentTitle is the application's label
 * from the package manager.
 */
package com.obvoro.client.tunnel;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

import unnamed.MetricsLogger;

public final class TunnelNotificationStatusFormatter {
   public static final TunnelNotificationStatusFormatter INSTANCE = new TunnelNotificationStatusFormatter();

   private TunnelNotificationStatusFormatter() {
   }

   public final String contentText(Context context, TunnelSnapshot snapshot) {
      Number pauseUntil = snapshot.getPauseUntilEpochMs();
      if (pauseUntil != null) {
         // A pause time left on a snapshot that is not idle is ignored, so the phase text is shown
         // instead.
         if (!TunnelPolicySupportKt.isPaused(snapshot)) {
            pauseUntil = null;
         }

         if (pauseUntil != null) {
            long pauseUntilMs = pauseUntil.longValue();
            return context.getString(R.string.widget_detail_paused, DateFormat.getTimeFormat(context).format(new Date(pauseUntilMs)));
         }
      }

      int statusRes;
      switch (snapshot.getPhase()) {
         case resolvingRuntimeBundle:
         case installingProfile:
         case startingHost:
         case armingKillSwitch:
         case handshaking:
         case reconnecting:
         case disconnecting:
         case degraded:
            // Every in-progress phase, and degraded too, shows the connecting text rather than
            // connected.
            statusRes = R.string.widget_status_connecting;
            break;
         case connected:
            statusRes = R.string.widget_status_connected;
            break;
         case idle:
         case permissionRequired:
         case blocked:
         case error:
            statusRes = R.string.widget_status_disconnected;
            break;
         default:
            // A phase outside the listed cases yields null instead of text.
            MetricsLogger.noBranchMatched();
            return null;
      }

      return context.getString(statusRes);
   }

   public final String contentTitle(Context context) {
      // The label is loaded on each call, so it follows the installed app's current label.
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }
}
