/*
 * Lists what a service restore may do: nothing, restart the tunnel, or restore a pause schedule.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceRestoreDecision {
    Skip,
    RestoreTunnel,
    RestorePauseSchedule;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
