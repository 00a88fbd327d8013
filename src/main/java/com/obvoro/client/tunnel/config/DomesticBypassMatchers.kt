/*
 * Bundles the domain, CIDR, Xray rule and geo rule-set matchers for direct bypass, and reports
 * whether any matcher or any IP matcher is present.
 */
package com.obvoro.client.tunnel.config

import org.json.JSONArray

internal data class DomesticBypassMatchers(
    val domains: JSONArray,
    val ipCidrs: JSONArray,
    val xrayDirectRules: List<ObvoroXrayRoutingRule> = emptyList(),
    val geo: ObvoroGeoRuleSets? = null,
) {
    /**
     * A non-null geo counts as a matcher even when its lists are empty.
     */
    fun hasAny(): Boolean = geo != null || xrayDirectRules.isNotEmpty() || domains.length() > 0 || ipCidrs.length() > 0

    fun hasIpCidrMatchers(): Boolean =
        ipCidrs.length() > 0 ||
            geo?.directGeoip?.isNotEmpty() == true ||
            xrayDirectRules.any { it.ip.isNotEmpty() }
}
