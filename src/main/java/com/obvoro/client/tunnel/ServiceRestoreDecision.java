package com.obvoro.client.tunnel;

import unnamed.EntriesFactory;
import unnamed.EnumEntryList;

public enum ServiceRestoreDecision {
    Skip,
    RestoreTunnel,
    RestorePauseSchedule;

    private static final EnumEntryList $ENTRIES = EntriesFactory.create(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
