/*
 * Pairs a bootstrap endpoint IP with config JSON, both plain strings.
 */
package com.obvoro.client.tunnel.config

data class CompiledXrayConfig(
    val bootstrapEndpointIp: String,
    val configJson: String,
)
