/*
 * Holds a routing asset record: four required values (set id, version, sha256 and file path) and
 * five nullable strings.
 */
package com.obvoro.client.tunnel.config

internal data class VerifiedRoutingAsset(
    val assetSetId: String,
    val version: Int,
    val sha256: String,
    val filePath: String,
    val source: String?,
    val publishedAt: String?,
    val updateChannel: String?,
    val cachedAt: String?,
    val preparedAt: String?
)
