/*
 * One rule: an action string applied to listed domains, domain suffixes and IP CIDRs.
 */
package com.obvoro.client.tunnel.config

data class ObvoroLocalSiteRule(
    val action: String,
    val domains: List<String>,
    val domainSuffixes: List<String>,
    val ipCidrs: List<String>,
)
