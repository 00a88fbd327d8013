/*
 * Folds native private WireGuard peer telemetry into a snapshot, then judges whether those fields
 * prove a live private peer.
 */
package com.obvoro.client.tunnel.engine

internal fun applyAndroidPrivateWireGuardTelemetry(
    snapshot: EngineSnapshot,
    nativeSnapshot: String?,
): EngineSnapshot {
    val telemetry = parseAndroidAWGPeerTelemetry(nativeSnapshot)
    // With no telemetry handshake, tunnelEstablished turns false and the handshake and peer byte
    // fields come from telemetry.
    return snapshot.copy(
        tunnelEstablished = snapshot.tunnelEstablished && telemetry?.lastHandshakeAtMs != null,
        lastHandshakeAtMs = telemetry?.lastHandshakeAtMs,
        privatePeerBytesIn = telemetry?.bytesIn,
        privatePeerBytesOut = telemetry?.bytesOut,
    )
}

internal fun hasPrivatePeerProof(snapshot: EngineSnapshot, nowMs: Long): Boolean {
    val connectedSinceMs = snapshot.connectedSinceMs ?: return false
    val handshakeMs = snapshot.lastHandshakeAtMs ?: return false
    // The handshake must fall within ±1s of the window, e.g. connected at 10_000 accepts 9_000
    // onward; inbound peer bytes must be positive.
    return snapshot.tunnelEstablished &&
        !snapshot.degraded &&
        connectedSinceMs > 0 &&
        handshakeMs >= connectedSinceMs - 1_000L &&
        handshakeMs <= nowMs + 1_000L &&
        (snapshot.privatePeerBytesIn ?: 0L) > 0L
}
