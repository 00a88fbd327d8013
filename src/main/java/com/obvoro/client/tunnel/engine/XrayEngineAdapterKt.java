/*
 * Holds only a private constant setting three DNS filtering recovery probes.
 */
package com.obvoro.client.tunnel.engine;

public final class XrayEngineAdapterKt {
    private static final int DNS_FILTERING_RECOVERY_PROBES = 3;
}
