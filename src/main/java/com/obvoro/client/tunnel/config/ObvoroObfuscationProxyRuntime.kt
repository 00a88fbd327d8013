package com.obvoro.client.tunnel.config

/**
 * Host, port and method default to null, so enabled=true does not guarantee them.
 */
data class ObvoroObfuscationProxyRuntime(
    val enabled: Boolean,
    val kind: String,
    val remoteHost: String? = null,
    val remotePort: Int? = null,
    val method: String? = null,
)
