/*
 * Groups rule set files with proxy geosite, direct geosite and direct geoip name lists.
 */
package com.obvoro.client.tunnel.config

data class ObvoroGeoRuleSets(
    val files: List<ObvoroGeoRuleSetFile>,
    val proxyGeosite: List<String>,
    val directGeosite: List<String>,
    val directGeoip: List<String>,
)
