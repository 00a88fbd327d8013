package com.obvoro.client.tunnel;

import unnamed.EnumEntryList;
import unnamed.EnumSupport;

/**
 * Classifies a fault as TRANSIENT or PERMANENT. Entries keep declaration order.
 */
public enum FaultDisposition {
    TRANSIENT,
    PERMANENT;

    private static final EnumEntryList $ENTRIES = EnumSupport.entriesOf(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
