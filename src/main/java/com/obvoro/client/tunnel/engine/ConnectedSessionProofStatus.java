package com.obvoro.client.tunnel.engine;

import unnamed.EnumEntryFactory;
import unnamed.EnumEntryList;

/**
 * Outcome of a session proof. PENDING means no result yet.
 */
public enum ConnectedSessionProofStatus {
    PENDING,
    SUCCESS,
    FAILED;

    private static final EnumEntryList ENTRIES = EnumEntryFactory.a(values());

    public static EnumEntryList getEntries() {
        return ENTRIES;
    }
}
