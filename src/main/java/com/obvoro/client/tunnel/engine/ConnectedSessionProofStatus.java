/*
 * The three states of a connected-session proof (pending, success, failed), plus an entries list
 * kept in declaration order.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectedSessionProofStatus {
    PENDING,
    SUCCESS,
    FAILED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
