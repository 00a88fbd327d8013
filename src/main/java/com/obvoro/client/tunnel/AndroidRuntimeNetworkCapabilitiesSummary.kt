/*
 * Snapshots one network's transport, capability flags, link counts and private DNS state; every
 * field has a default, so callers pass only what they know.
 */
package com.obvoro.client.tunnel

/**
 * Data class equality compares every field; nullable fields default to null, which keeps an
 * unknown value apart from false or zero, and hasNotSuspendedCapability is the only Boolean flag
 * that defaults to true.
 */
data class AndroidRuntimeNetworkCapabilitiesSummary(
    val networkKey: String? = null,
    val transport: AndroidRuntimeNetworkTransport = AndroidRuntimeNetworkTransport.NONE,
    val validated: Boolean = false,
    val captivePortal: Boolean = false,
    val hasInternetCapability: Boolean = false,
    val hasNotVpnCapability: Boolean = false,
    val hasNotRestrictedCapability: Boolean = false,
    val hasNotSuspendedCapability: Boolean = true,
    val accessBlocked: Boolean = false,
    val metered: Boolean? = null,
    val roaming: Boolean? = null,
    val locationPermissionGranted: Boolean = false,
    val networkAvailable: Boolean = false,
    val dnsServerCount: Int? = null,
    val routeCount: Int? = null,
    val mtu: Int? = null,
    val privateDnsActive: Boolean? = null,
    val privateDnsMode: String = "unknown",
    val linkPropertiesSignature: String? = null,
)
