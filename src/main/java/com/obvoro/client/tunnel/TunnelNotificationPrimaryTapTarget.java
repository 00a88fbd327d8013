package com.obvoro.client.tunnel;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Primary tap action of the notification: open the app or connect from the shade.
 */
public enum TunnelNotificationPrimaryTapTarget {
   openApp,
   connectFromShade;

   private static final EnumEntries $ENTRIES = EnumEntriesFactory.entriesOf(values());

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
