package com.obvoro.client.tunnel;

import unnamed.EntriesFactory;
import unnamed.EnumEntryList;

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

    private static final EnumEntryList $ENTRIES = EntriesFactory.create(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
