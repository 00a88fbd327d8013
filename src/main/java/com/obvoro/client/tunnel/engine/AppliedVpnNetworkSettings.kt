package com.obvoro.client.tunnel.engine

import org.json.JSONArray
import org.json.JSONObject

data class AppliedVpnNetworkSettings(
    val dnsServers: List<String>,
    val dnsServerRouteWorkaroundRoutes: List<String> = emptyList(),
    val ipv4IncludedRoutes: List<String>,
    val ipv4ExcludedRoutes: List<String>,
    val ipv6IncludedRoutes: List<String>,
    val ipv6ExcludedRoutes: List<String>,
    val routeExclusionSupported: Boolean
) {
    /**
     * True only when at least one DNS server is set and every non-blank DNS server is an IP literal
     * whose host route is covered by the included routes and not taken out by the excluded routes.
     * Any route that fails to parse makes the result false.
     */
    fun hasEffectiveDnsServerRouting(): Boolean {
        // Blank entries are dropped first, so a list holding only blanks yields false.
        val dnsHosts = dnsServers.map { it.trim() }.filter { it.isNotEmpty() }
        if (dnsHosts.isEmpty()) return false

        val includedRoutes = runCatching {
            (ipv4IncludedRoutes + ipv6IncludedRoutes + dnsServerRouteWorkaroundRoutes).map(::parseVpnRouteCidr)
        }.getOrElse { return false }
        if (includedRoutes.isEmpty()) return false

        val excludedRoutes = runCatching {
            (ipv4ExcludedRoutes + ipv6ExcludedRoutes).map(::parseVpnRouteCidr)
        }.getOrElse { return false }
        val routePlan = VpnRoutePlan(includedRoutes, excludedRoutes)
        return dnsHosts.all { host ->
            val hostRoute = runCatching {
                // A host that is neither an IPv4 nor an IPv6 literal gets null and fails the
                // check.
                when {
                    host.isIpv4RouteLiteral() -> parseVpnRouteCidr("$host/32")
                    host.isIpv6RouteLiteral() -> parseVpnRouteCidr("$host/128")
                    else -> null
                }
            }.getOrElse { return@all false }
            hostRoute != null && routePlan.coversHostRoute(hostRoute)
        }
    }

    fun putInto(response: JSONObject): JSONObject {
        // Mutates and returns the same object; DNS servers are written untrimmed, blanks included.
        return response
            .put("network_settings_applied", true)
            .put("applied_dns_servers", JSONArray(dnsServers))
            .put("applied_dns_server_route_workaround_routes", JSONArray(dnsServerRouteWorkaroundRoutes))
            .put("applied_ipv4_included_routes", JSONArray(ipv4IncludedRoutes))
            .put("applied_ipv4_excluded_routes", JSONArray(ipv4ExcludedRoutes))
            .put("applied_ipv6_included_routes", JSONArray(ipv6IncludedRoutes))
            .put("applied_ipv6_excluded_routes", JSONArray(ipv6ExcludedRoutes))
            .put("route_exclusion_supported", routeExclusionSupported)
    }
}
