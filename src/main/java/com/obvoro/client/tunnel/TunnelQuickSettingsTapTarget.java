/*
 * Enumerates the three quick-settings tap targets, openApp, connectFromShade and disconnect, with
 * a cached entries list.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunnelQuickSettingsTapTarget {
   openApp,
   connectFromShade,
   disconnect;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return ENTRIES;
   }
}
