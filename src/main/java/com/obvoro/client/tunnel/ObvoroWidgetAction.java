/*
 * Lists the five actions a widget button can trigger; ObvoroWidgetBinder picks one per button and
 * maps each to a label string.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ObvoroWidgetAction {
    Connect,
    Disconnect,
    Pause,
    Resume,
    OpenApp;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
