/*
 * Plain holder for optional link facts and a signature; every field defaults to null.
 */
package com.obvoro.client.tunnel

internal data class LinkPropertiesPrivacySummary(
    val dnsServerCount: Int? = null,
    val routeCount: Int? = null,
    val mtu: Int? = null,
    val privateDnsActive: Boolean? = null,
    val signature: String? = null,
)
