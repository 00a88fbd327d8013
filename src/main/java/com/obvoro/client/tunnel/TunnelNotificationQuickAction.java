/*
 * Enumerates the five notification quick actions, from connectInApp to resume, and exposes them as
 * a cached entries list.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunnelNotificationQuickAction {
   connectInApp,
   connectFromShade,
   disconnect,
   pause,
   resume;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return ENTRIES;
   }
}
