package com.obvoro.client.tunnel;

import unnamed.EnumEntryList;
import unnamed.EnumSupport;

/**
 * Target tunnel state. Boot and service restore act only on CONNECTED.
 */
public enum DesiredTunnelState {
    CONNECTED,
    DISCONNECTED;

    private static final EnumEntryList $ENTRIES = EnumSupport.entriesOf(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
