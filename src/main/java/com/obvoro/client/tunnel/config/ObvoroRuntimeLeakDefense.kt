/*
 * Holds leak-defense settings for the runtime policy as nullable flags plus two string options.
 */
package com.obvoro.client.tunnel.config

/**
 * Every field defaults to null, so an instance can be built with only the settings that are known.
 */
data class ObvoroRuntimeLeakDefense(
    val strictDns: Boolean? = null,
    val allowPlaintextDnsFallback: Boolean? = null,
    val normalizeMtu: Boolean? = null,
    val blockLocalProxyExposure: Boolean? = null,
    val interfaceVisibility: String? = null,
    val appInventoryPolicy: String? = null,
    val platformVpnPermissionDisclosure: Boolean? = null,
    val routeAssetFreshnessGate: Boolean? = null,
    val blockStunOutsideTunnel: Boolean? = null,
    val browserWebrtcLeakDisclosure: Boolean? = null,
    val failClosedOnUnprovenSplitTunnel: Boolean? = null,
)
