/*
 * Pairs a group index with whether DNS filtering is available for it.
 */
package com.obvoro.client.tunnel.engine

data class DnsFilteringHealth(
    val groupIndex: Int,
    val available: Boolean
)
