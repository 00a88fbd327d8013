/*
 * Reads the global boot_count setting through the context's content resolver, with -1 as the
 * default. It returns the value as an Integer, or null when the value is negative or the lookup
 * throws, so callers never see an exception.
 */
package com.obvoro.client.tunnel;

import android.content.Context;
import android.provider.Settings;

public final class TunnelBootIdentity {
   public static final TunnelBootIdentity INSTANCE = new TunnelBootIdentity();

   private TunnelBootIdentity() {
   }

   public final Integer read(Context context) {
      Object result;
      try {
         Integer bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
         result = bootCount;
         // A negative count means the setting is not available.
         if (bootCount.intValue() < 0) {
            result = null;
         }
      } catch (Throwable e) {
         result = new kotlin.Result.Failure(e);
      }

      // A caught failure is folded into null, so a failed lookup reads the same as a missing
      // setting.
      if (result instanceof kotlin.Result.Failure) {
         result = null;
      }

      return (Integer)result;
   }
}
