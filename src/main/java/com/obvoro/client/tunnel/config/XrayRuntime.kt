/*
 * Bundles connection settings as plain values; spiderX and fragment default to null, and transport
 * defaults to an all-default XrayRuntimeTransport.
 */
package com.obvoro.client.tunnel.config

data class XrayRuntime(
    val uuid: String,
    val flow: String,
    val security: String,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val fingerprint: String,
    val alpn: List<String>,
    val spiderX: String? = null,
    val transport: XrayRuntimeTransport = XrayRuntimeTransport(),
    val fragment: XrayRuntimeFragment? = null
)
