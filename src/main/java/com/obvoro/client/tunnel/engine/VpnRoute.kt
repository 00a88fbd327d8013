package com.obvoro.client.tunnel.engine

/**
 * Address family comes from the text alone: any colon marks the route as IPv6.
 */
data class VpnRoute(
    val address: String,
    val prefixLength: Int,
) {
    // IPv6 addresses contain ':' and span 128 bits; IPv4 spans 32.
    val familyBits: Int get() = if (address.contains(':')) 128 else 32
}
