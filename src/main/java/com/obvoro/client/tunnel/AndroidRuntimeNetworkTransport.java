package com.obvoro.client.tunnel;

import unnamed.EnumEntryList;
import unnamed.EnumSupport;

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

    private static final EnumEntryList $ENTRIES = EnumSupport.entriesOf(values());
    private final String code;

    AndroidRuntimeNetworkTransport(final String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
