/*
 * Pairs two flags that allow bypass for IPv4 and for IPv6.
 */
package com.obvoro.client.tunnel.engine

internal data class AllowedFamilyBypassPolicy(
    val allowIpv4Bypass: Boolean,
    val allowIpv6Bypass: Boolean,
)
