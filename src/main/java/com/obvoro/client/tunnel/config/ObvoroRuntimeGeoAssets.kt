/*
 * Describes a geo asset set's current and rollback releases, each with version, SHA-256 digest,
 * URL and publish and expiry times.
 */
package com.obvoro.client.tunnel.config

/**
 * No parameter has a default, so all thirteen must be given.
 */
data class ObvoroRuntimeGeoAssets(
  val assetSetId: String,
  val version: Int,
  val sha256: String,
  val downloadUrl: String,
  val rollbackDownloadUrl: String,
  val rollbackVersion: Int,
  val rollbackSha256: String,
  val publishedAt: String,
  val expiresAt: String,
  val maxAgeSec: Int,
  val rollbackPublishedAt: String,
  val rollbackExpiresAt: String,
  val updateChannel: String
)
