/*
 * Bundles tunnel runtime settings; only killSwitch and mtu must be given, and the rest have
 * defaults.
 */
package com.obvoro.client.tunnel.config

data class ObvoroRuntimePolicy(
    val killSwitch: Boolean,
    val mtu: Int,
    val connectTimeoutMs: Int? = null,
    val persistentKeepalive: Int? = null,
    val leakDefense: ObvoroRuntimeLeakDefense = ObvoroRuntimeLeakDefense(),
)
