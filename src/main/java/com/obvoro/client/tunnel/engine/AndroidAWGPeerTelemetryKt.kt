/*
 * Strictly parses a small peer-telemetry JSON object and folds it into an EngineSnapshot. Any
 * rejected input gives null telemetry, which clears the snapshot's peer fields and its
 * tunnelEstablished flag.
 */
package com.obvoro.client.tunnel.engine

import org.json.JSONObject

fun parseAndroidAWGPeerTelemetry(json: String?): AndroidAWGPeerTelemetry? {
    val rawJson = json ?: return null
    // Size is bounded before parsing; the shortest object, {}, has two characters.
    if (rawJson.length !in 2..1024) {
        return null
    }

    return try {
        val parsed = JSONObject(rawJson)
        val allowedKeys = setOf("available", "bytes_up", "bytes_down", "last_handshake_at_ms")
        val iterator = parsed.keys()
        while (iterator.hasNext()) {
            if (iterator.next() !in allowedKeys) {
                return null
            }
        }
        // Only a JSON boolean true passes; false, a missing key or the string "true" is rejected.
        if (parsed.opt("available") != true) {
            return null
        }

        val bytesOut = parsed.nonNegativeLong("bytes_up") ?: return null
        val bytesIn = parsed.nonNegativeLong("bytes_down") ?: return null
        // The handshake key may be absent, but when present it must be a positive integer.
        val lastHandshakeAtMs = when {
            !parsed.has("last_handshake_at_ms") -> null
            else -> parsed.nonNegativeLong("last_handshake_at_ms")?.takeIf { it > 0L } ?: return null
        }
        AndroidAWGPeerTelemetry(
            bytesIn = bytesIn,
            bytesOut = bytesOut,
            lastHandshakeAtMs = lastHandshakeAtMs,
        )
    } catch (error: Throwable) {
        null
    }
}

fun EngineSnapshot.applyAndroidAWGPeerTelemetry(json: String?): EngineSnapshot {
    val telemetry = parseAndroidAWGPeerTelemetry(json)
    // tunnelEstablished stays true only if there is a handshake time, so valid counters without
    // last_handshake_at_ms turn it false.
    return copy(
        tunnelEstablished = tunnelEstablished && telemetry?.lastHandshakeAtMs != null,
        lastHandshakeAtMs = telemetry?.lastHandshakeAtMs,
        awgPeerBytesIn = telemetry?.bytesIn,
        awgPeerBytesOut = telemetry?.bytesOut,
    )
}

/**
 * Only integral JSON numbers are accepted; a double such as 5.0, a string or null gives null.
 */
private fun JSONObject.nonNegativeLong(name: String): Long? {
    return when (val raw = opt(name)) {
        is Long -> raw.takeIf { it >= 0 }
        is Int -> raw.toLong().takeIf { it >= 0 }
        else -> null
    }
}
