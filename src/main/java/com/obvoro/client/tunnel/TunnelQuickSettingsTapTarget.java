package com.obvoro.client.tunnel;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Action for a tap on the quick settings tile.
 */
public enum TunnelQuickSettingsTapTarget {
   openApp,
   connectFromShade,
   disconnect;

   private static final EnumEntries $ENTRIES = EnumEntriesFactory.entriesOf(values());

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
