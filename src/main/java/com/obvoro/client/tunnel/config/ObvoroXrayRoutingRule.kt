/*
 * Routing rule value: the domain and ip lists default to empty, while the type and outboundTag are
 * required.
 */
package com.obvoro.client.tunnel.config

data class ObvoroXrayRoutingRule(
    val type: String,
    val domain: List<String> = emptyList(),
    val ip: List<String> = emptyList(),
    val outboundTag: String
)
