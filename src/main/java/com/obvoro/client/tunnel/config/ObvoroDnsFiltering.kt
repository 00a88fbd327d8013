/*
 * Wraps a list of DNS resolver groups and holds nothing else.
 */
package com.obvoro.client.tunnel.config

data class ObvoroDnsFiltering(
    val resolverGroups: List<ObvoroDnsResolverGroup>,
)
