/*
 * Enumerates the thirteen tunnel phases, declared from idle through the connecting steps to
 * connected, then degraded, reconnecting, disconnecting, blocked and error, with a cached entries
 * list.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunnelPhase {
   idle,
   permissionRequired,
   resolvingRuntimeBundle,
   installingProfile,
   startingHost,
   armingKillSwitch,
   handshaking,
   connected,
   degraded,
   reconnecting,
   disconnecting,
   blocked,
   error;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return ENTRIES;
   }
}
