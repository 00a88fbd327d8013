package com.obvoro.client.tunnel;

import unnamed.EntryList;
import unnamed.EntryLists;

public enum ObvoroWidgetAction {
    Connect,
    Disconnect,
    Pause,
    Resume,
    OpenApp;

    /**
     * Built once from values(), so every caller shares the same list.
     */
    private static final EntryList $ENTRIES = EntryLists.of(values());

    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
