/*
 * Carries a tunnel's routing settings as one immutable value: only mode and allowLan must be
 * given, and every other field falls back to null, false or an empty list when absent.
 */
package com.obvoro.client.tunnel.config

/**
 * As a data class, its equality and copy() cover all of its fields.
 */
data class ObvoroRuntimeRouting(
    val mode: String,
    val allowLan: Boolean,
    val dnsMode: String? = null,
    val allowedIps: List<String> = emptyList(),
    val ipv6: Boolean = false,
    val domesticBypassDefault: Boolean? = null,
    val domesticDomainSuffixes: List<String> = emptyList(),
    val domesticExceptionHosts: List<String> = emptyList(),
    val domesticIpCidrs: List<String> = emptyList(),
    val xrayRoutingRules: List<ObvoroXrayRoutingRule> = emptyList(),
    val territory: String? = null,
    val routingProfileId: String? = null,
    val routingProfileVersion: Int? = null,
    val routingSupportLevel: String? = null,
    val unavailableReason: String? = null,
    val geoAssets: ObvoroRuntimeGeoAssets? = null,
    val appRules: ObvoroRuntimeAppRules? = null,
    val geoRuleSets: ObvoroGeoRuleSets? = null,
)
