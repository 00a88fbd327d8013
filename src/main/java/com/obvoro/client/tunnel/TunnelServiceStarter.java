/*
 * Starts the VPN service as a foreground service with a given intent and reports success as a
 * boolean instead of throwing. The two convenience methods build intents for the start-foreground
 * and forget-reusable-runtime-profile actions. Each passes a reason string that appears only in
 * the failure log.
 */
package com.obvoro.client.tunnel;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import unnamed.ResultKt;

public final class TunnelServiceStarter {
   public static final TunnelServiceStarter INSTANCE = new TunnelServiceStarter();
   private static final String TAG = "TunnelServiceStarter";

   private TunnelServiceStarter() {
   }

   public final boolean forgetReusableRuntimeProfile(Context context) {
      return this.startForegroundIntent(context, ObvoroVpnService.Companion.createIntent(context, "com.obvoro.client.tunnel.action.FORGET_REUSABLE_RUNTIME_PROFILE"), "forget_reusable_runtime_profile");
   }

   public final boolean startForeground(Context context) {
      return this.startForegroundIntent(context, ObvoroVpnService.Companion.createIntent(context, "com.obvoro.client.tunnel.action.START_FOREGROUND"), "start_foreground");
   }

   public final boolean startForegroundIntent(Context context, Intent intent, String reason) {
      // The start goes through the application context, whatever kind of context the caller passed
      // in.
      Context appContext = context.getApplicationContext();
      Object started;
      try {
         ContextCompat.startForegroundService(appContext, intent);

         started = Boolean.TRUE;
      } catch (Throwable e) {
         started = new kotlin.Result.Failure(e);
      }

      // Any throwable from the start call is logged as a warning naming the reason and turned into
      // false, so callers only check the returned boolean.
      Throwable failure = ResultKt.exceptionOrNull(started);
      if (failure != null) {
         TunnelLogger.INSTANCE.w("TunnelServiceStarter", "Failed to start VPN foreground service for " + reason, failure);
         started = Boolean.FALSE;
      }

      return (Boolean)started;
   }
}
