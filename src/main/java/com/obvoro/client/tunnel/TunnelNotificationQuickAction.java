package com.obvoro.client.tunnel;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Quick actions the tunnel notification can offer.
 */
public enum TunnelNotificationQuickAction {
   connectInApp,
   connectFromShade,
   disconnect,
   pause,
   resume;

   private static final EnumEntries $ENTRIES = EnumEntriesFactory.entriesOf(values());

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
