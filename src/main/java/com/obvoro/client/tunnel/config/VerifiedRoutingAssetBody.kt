package com.obvoro.client.tunnel.config

/**
 * Every field is required, including the three lists.
 */
internal data class VerifiedRoutingAssetBody(
    val profileId: String,
    val version: Int,
    val mode: String,
    val domainSuffixes: List<String>,
    val exceptionHosts: List<String>,
    val ipCidrs: List<String>
)
