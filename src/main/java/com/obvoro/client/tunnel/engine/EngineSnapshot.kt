/*
 * Immutable reading of tunnel engine state: link status, connect and handshake times, and byte
 * counters split by path. Nullable fields default to null when the engine reports no value.
 */
package com.obvoro.client.tunnel.engine

/**
 * Every field has a default, so EngineSnapshot() reads as disconnected with zero traffic.
 */
data class EngineSnapshot(
    val tunnelEstablished: Boolean = false,
    val connectedSinceMs: Long? = null,
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val lastHandshakeAtMs: Long? = null,
    val degraded: Boolean = false,
    val proxyBytesIn: Long = 0,
    val proxyBytesOut: Long = 0,
    val directBytesIn: Long = 0,
    val directBytesOut: Long = 0,
    /**
     * Engine-side filtering observation, or `null` when none is available.
     */
    val filteringDegraded: Boolean? = null,
    val shieldBlockedResponses: Long? = null,
    val awgPeerBytesIn: Long? = null,
    val awgPeerBytesOut: Long? = null,
    val privatePeerBytesIn: Long? = null,
    val privatePeerBytesOut: Long? = null,
)
