/*
 * Holds resolved allowed and disallowed package lists plus an optional invalid-reason code.
 */
package com.obvoro.client.tunnel.engine

data class ResolvedAndroidAppRuleSet(
    val allowedPackages: List<String> = emptyList(),
    val disallowedPackages: List<String> = emptyList(),
    val invalidReasonCode: String? = null,
)
