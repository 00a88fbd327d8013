/*
 * Supplies a count of blocked DNS responses as a boxed Long.
 */
package com.obvoro.client.tunnel.engine;

public interface ShieldDnsStatisticsSource {
    Long blockedDnsResponses();
}
