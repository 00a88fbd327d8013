/*
 * Holds the checked WireGuard fields from a private profile and renders them as one wireguard
 * outbound JSON object tagged "proxy", with a single peer.
 */
package com.obvoro.client.tunnel.config

import org.json.JSONArray
import org.json.JSONObject

data class PrivateWireGuardConfig(
    val privateKey: String,
    val publicKey: String,
    val presharedKey: String?,
    val addresses: List<String>,
    val allowedIps: List<String>,
    val dns: List<String>,
    val persistentKeepalive: Int,
) {
    /**
     * The endpoint string and the MTU come from the caller. keepAlive is always written, 0 when
     * the profile had none. preSharedKey is added only when it is non-null.
     */
    fun outbound(endpoint: String, mtu: Int): JSONObject {
        val settings = JSONObject()
            .put("secretKey", privateKey)
            .put("address", JSONArray(addresses))
            .put("", mtu)
            .put("", true)
        val peer = JSONObject()
            .put("publicKey", publicKey)
            .put("endpoint", endpoint)
            .put("allowedIPs", JSONArray(allowedIps))
            .put("keepAlive", persistentKeepalive)
        presharedKey?.let { peer.put("preSharedKey", it) }
        return JSONObject()
            .put("protocol", "wireguard")
            .put("tag", "proxy")
            .put("settings", settings.put("peers", JSONArray().put(peer)))
    }
}
