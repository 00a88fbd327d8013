/*
 * Describes one server endpoint; every field is required, with no defaults.
 */
package com.obvoro.client.tunnel.config

data class ObvoroRuntimeServer(
    val serverId: String,
    val displayName: String,
    val host: String,
    val bootstrapIps: List<String>,
    val port: Int,
)
