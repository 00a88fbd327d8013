package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Transport kind of a network, with lowercase codes. Entries follow declaration order.
 */
public enum AndroidRuntimeNetworkTransport {
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    BLUETOOTH("bluetooth"),
    VPN("vpn"),
    OTHER("other"),
    NONE("none");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String code;

    AndroidRuntimeNetworkTransport(final String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
