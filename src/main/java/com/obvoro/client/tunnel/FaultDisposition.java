package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Classifies a fault as TRANSIENT or PERMANENT. Entries keep declaration order.
 */
public enum FaultDisposition {
    TRANSIENT,
    PERMANENT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
