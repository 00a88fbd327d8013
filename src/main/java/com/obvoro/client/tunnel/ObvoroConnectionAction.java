/*
 * Enum of the two connection actions, whose names serve as intent extra values and shortcut ids.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ObvoroConnectionAction {
    connect,
    disconnect;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() { return entries; }
}
