package com.obvoro.client.tunnel.config

/**
 * Private to this file; every field is required, including the three lists.
 */
private data class VerifiedRoutingAssetBody(
    val profileId: String,
    val version: Int,
    val mode: String,
    val domainSuffixes: List<String>,
    val exceptionHosts: List<String>,
    val ipCidrs: List<String>
)
