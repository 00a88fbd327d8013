package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Target tunnel state. Boot and service restore act only on CONNECTED.
 */
public enum DesiredTunnelState {
    CONNECTED,
    DISCONNECTED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
