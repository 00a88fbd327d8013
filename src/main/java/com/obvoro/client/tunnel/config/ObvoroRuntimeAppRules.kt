/*
 * App rules: a mode plus package names, optional support level and rule source, and validation
 * errors; both lists default to empty.
 */
package com.obvoro.client.tunnel.config

data class ObvoroRuntimeAppRules(
    val mode: String,
    val packages: List<String> = emptyList(),
    val platformSupportLevel: String? = null,
    val ruleSource: String? = null,
    val validationErrors: List<String> = emptyList(),
)
