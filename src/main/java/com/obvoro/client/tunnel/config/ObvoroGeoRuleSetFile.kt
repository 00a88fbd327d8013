/*
 * Names a geo rule-set file together with a SHA-256 string for it.
 */
package com.obvoro.client.tunnel.config

data class ObvoroGeoRuleSetFile(
    val fileName: String,
    val sha256: String,
)
