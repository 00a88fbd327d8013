/*
 * Immutable snapshot of byte totals, overall and split into proxy and direct traffic, alongside
 * the last counter value recorded for each direction.
 */
package com.obvoro.client.tunnel.engine

data class TrafficAccountingState(
    val totalBytesIn: Long,
    val totalBytesOut: Long,
    val lastDownlinkCounter: Long,
    val lastUplinkCounter: Long,
    val proxyBytesIn: Long,
    val proxyBytesOut: Long,
    val directBytesIn: Long,
    val directBytesOut: Long,
    val lastProxyDownlinkCounter: Long,
    val lastProxyUplinkCounter: Long,
    val lastDirectDownlinkCounter: Long,
    val lastDirectUplinkCounter: Long,
)
