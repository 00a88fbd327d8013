/*
 * Groups the public-IP, consistency-domain and encrypted-resolver URL targets held by a
 * survivability description.
 */
package com.obvoro.client.tunnel.config

data class ObvoroDnsSurvivabilityProbeTargets(
    val publicIp: List<String>,
    val consistencyDomains: List<String>,
    val encryptedResolverUrls: List<String>,
)
