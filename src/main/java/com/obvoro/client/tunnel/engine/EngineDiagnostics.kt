/*
 * Turns an engine's runtime metrics into one JSON string tagged with a phase chosen by the caller,
 * which is not stored in the metrics themselves.
 */
package com.obvoro.client.tunnel.engine

import org.json.JSONException
import org.json.JSONObject

/** Runtime metrics exposed by engines, including AWG peer counters. */
data class EngineDiagnostics(
    val protocol: String,
    val serverId: String,
    val uptimeMs: Long,
    val bytesIn: Long,
    val bytesOut: Long,
    val lastHandshakeAtMs: Long?,
    val bootstrapEndpointIp: String?,
    val lastErrorCode: String? = null,
    val proxyBytesIn: Long = 0,
    val proxyBytesOut: Long = 0,
    val directBytesIn: Long = 0,
    val directBytesOut: Long = 0,
    val appliedNetworkSettings: AppliedVpnNetworkSettings? = null,
    val awgPeerBytesIn: Long? = null,
    val awgPeerBytesOut: Long? = null,
) {
    /**
     * Builds a fresh JSONObject on each call; the counters that default to zero are always written
     * as numbers.
     */
    @Throws(JSONException::class)
    fun toJson(phase: String): String {
        val o = JSONObject()
            .put("protocol", protocol)
            .put("serverId", serverId)
            .put("phase", phase)
            .put("uptimeMs", uptimeMs)
            .put("bytesIn", bytesIn)
            .put("bytesOut", bytesOut)
            .put("proxyBytesIn", proxyBytesIn)
            .put("proxyBytesOut", proxyBytesOut)
            .put("directBytesIn", directBytesIn)
            .put("directBytesOut", directBytesOut)
        // Absent values go in as JSONObject.NULL, so these keys always appear with an explicit
        // null rather than being left out.
        if (lastHandshakeAtMs != null) o.put("lastHandshakeAtMs", lastHandshakeAtMs) else o.put("lastHandshakeAtMs", JSONObject.NULL)
        if (awgPeerBytesIn != null) o.put("awgPeerBytesIn", awgPeerBytesIn) else o.put("awgPeerBytesIn", JSONObject.NULL)
        if (awgPeerBytesOut != null) o.put("awgPeerBytesOut", awgPeerBytesOut) else o.put("awgPeerBytesOut", JSONObject.NULL)
        // The elvis fallback gives the same explicit null for missing strings, e.g. no bootstrap
        // IP yields "bootstrapEndpointIp": null.
        o.put("bootstrapEndpointIp", bootstrapEndpointIp ?: JSONObject.NULL)
        o.put("lastErrorCode", lastErrorCode ?: JSONObject.NULL)
        // When no settings were applied, no settings keys are added at all.
        appliedNetworkSettings?.putInto(o)
        return o.toString()
    }
}
