/*
 * Four possible results of deciding how to swap the Xray core, with the Kotlin enum entries list
 * built once from values().
 */
package com.obvoro.client.tunnel.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum XrayCoreSwapDecision {
    CORE_ONLY,
    NO_ACTIVE_XRAY,
    HOST_POLICY_CHANGED,
    INTERFACE_CHANGED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
