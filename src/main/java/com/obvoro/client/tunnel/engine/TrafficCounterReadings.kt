/*
 * Downlink and uplink counters for proxy and direct traffic, each possibly null.
 */
package com.obvoro.client.tunnel.engine

data class TrafficCounterReadings(
    val proxyDownlink: Long?,
    val proxyUplink: Long?,
    val directDownlink: Long?,
    val directUplink: Long?,
)
