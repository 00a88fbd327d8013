/*
 * Enumerates the two targets for the notification's primary tap, openApp and connectFromShade,
 * with a cached entries list.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunnelNotificationPrimaryTapTarget {
   openApp,
   connectFromShade;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return ENTRIES;
   }
}
