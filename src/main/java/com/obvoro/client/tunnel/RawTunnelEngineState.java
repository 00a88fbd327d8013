/*
 * Lists the states a tunnel engine can report, from stopped through running to failed; getEntries
 * returns one list built once at class load.
 */
package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RawTunnelEngineState {
    stopped,
    permissionRevoked,
    resolving,
    starting,
    armingKillSwitch,
    handshaking,
    running,
    degraded,
    reconnecting,
    disconnecting,
    blocked,
    failed;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
