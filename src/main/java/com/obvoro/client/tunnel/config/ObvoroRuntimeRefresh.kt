/*
 * Holds refresh timing settings; every field is required and has no default.
 */
package com.obvoro.client.tunnel.config

data class ObvoroRuntimeRefresh(
    val strategy: String,
    val recommendedAfter: String,
    val recommendedIntervalSec: Int,
    val retryAfterSec: Int,
    val staleAfter: String,
)
