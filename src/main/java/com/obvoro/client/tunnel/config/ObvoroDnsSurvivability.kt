/*
 * Describes DNS survivability requirements: resolver strategy, transport and fallback flags, leak
 * and consistency checks, a minimum resolver quorum, and the probe targets.
 */
package com.obvoro.client.tunnel.config

data class ObvoroDnsSurvivability(
    val contractId: String,
    val resolverStrategy: String,
    val encryptedTransportRequired: Boolean,
    val plaintextFallbackAllowed: Boolean,
    val leakGuardRequired: Boolean,
    val bootstrapIsolated: Boolean,
    val consistencyProbeRequired: Boolean,
    val pollutionNegativeControlRequired: Boolean,
    val minResolverQuorum: Int,
    val probeTargets: ObvoroDnsSurvivabilityProbeTargets,
)
