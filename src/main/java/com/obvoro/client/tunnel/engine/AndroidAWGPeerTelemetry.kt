/*
 * Holds peer byte counters and an optional last-handshake time in milliseconds.
 */
package com.obvoro.client.tunnel.engine

data class AndroidAWGPeerTelemetry(
    val bytesIn: Long,
    val bytesOut: Long,
    val lastHandshakeAtMs: Long?,
)
