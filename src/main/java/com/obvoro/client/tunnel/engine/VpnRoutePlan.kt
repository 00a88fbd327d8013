/*
 * Pairs the routes to include with the routes to exclude.
 */
package com.obvoro.client.tunnel.engine

data class VpnRoutePlan(
    val includedRoutes: List<VpnRoute>,
    val excludedRoutes: List<VpnRoute>,
)
