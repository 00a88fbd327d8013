/*
 * Small snapshot and logging helpers. isPaused treats a snapshot as paused only while it is idle
 * and still carries a pause-until time. safeThrowableLogSuffix turns a throwable into a one-line
 * log suffix.
 */
package com.obvoro.client.tunnel;

import kotlin.text.StringsKt;


public final class TunnelPolicySupportKt {
   public static final boolean isPaused(TunnelSnapshot snapshot) {
      return snapshot.getPhase() == TunnelPhase.idle && snapshot.getPauseUntilEpochMs() != null;
   }

   // Describes the error by class names only.
   public static final String safeThrowableLogSuffix(Throwable error) {
      String errorName = error.getClass().getSimpleName();
      // Anonymous classes have a blank simple name, so the error falls back to Throwable, while an
      // anonymous cause is left out.
      if (StringsKt.isBlank(errorName)) {
         errorName = null;
      }

      if (errorName == null) {
         errorName = "Throwable";
      }

      String causeName = null;
      Throwable cause = error.getCause();
      if (cause != null) {
         String name = cause.getClass().getSimpleName();
         if (!StringsKt.isBlank(name)) {
            causeName = name;
         }
      }

      // Example: an IOException caused by a SocketTimeoutException gives error=IOException
      // cause=SocketTimeoutException, and without a cause only error=IOException.
      StringBuilder suffix = new StringBuilder();
      suffix.append("error=");
      suffix.append(errorName);
      if (causeName != null) {
         suffix.append(" cause=");
         suffix.append(causeName);
      }

      return suffix.toString();
   }
}
