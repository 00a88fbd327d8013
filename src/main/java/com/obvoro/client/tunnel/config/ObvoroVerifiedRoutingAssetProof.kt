/*
 * Records a routing asset set's required id, version and SHA-256 string, plus nullable provenance
 * and timestamp strings.
 */
package com.obvoro.client.tunnel.config

data class ObvoroVerifiedRoutingAssetProof(
    val assetSetId: String,
    val version: Int,
    val sha256: String,
    val source: String?,
    val publishedAt: String?,
    val updateChannel: String?,
    val cachedAt: String?,
    val preparedAt: String?
)
