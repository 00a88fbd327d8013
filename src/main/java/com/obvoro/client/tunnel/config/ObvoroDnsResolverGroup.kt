/*
 * Pairs a profile name with its secure and bootstrap DNS server lists.
 */
package com.obvoro.client.tunnel.config

data class ObvoroDnsResolverGroup(
    val profile: String,
    val secureServers: List<String>,
    val bootstrapServers: List<String>,
)
