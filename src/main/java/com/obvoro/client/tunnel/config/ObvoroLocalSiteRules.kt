/*
 * Pairs a mode string with its list of local site rules.
 */
package com.obvoro.client.tunnel.config

data class ObvoroLocalSiteRules(
    val mode: String,
    val rules: List<ObvoroLocalSiteRule>,
) {
    /**
     * True for mode "only_selected" or any rule with action "direct"; with no rules, only the mode
     * counts.
     */
    val createsDirectPath: Boolean
        get() = mode == "only_selected" || rules.any { it.action == "direct" }
}
