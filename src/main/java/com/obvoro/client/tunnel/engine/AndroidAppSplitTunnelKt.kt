/*
 * Turns routing app rules into per-package allow or disallow lists and applies them to a
 * VpnService.Builder. resolveAndroidAppRuleSet trims and deduplicates the packages, removes the
 * app's own package, and then picks the lists by mode. applyAndroidAppRuleSet adds nothing when
 * the result is invalid, and otherwise adds the allowed packages before the disallowed ones. A
 * resolution fills at most one of the two lists.
 */
package com.obvoro.client.tunnel.engine

import android.content.pm.PackageManager
import android.net.VpnService
import android.util.Log
import com.obvoro.client.tunnel.config.ObvoroRuntimeRouting
import java.util.Locale
import unnamed.MetricsLogger

private const val INVALID_EMPTY_ACTIVE_SELECTION = "app_split_tunnel_empty_active_selection_after_self_filter"

private const val APP_RULES_TAG = "AcmeAppRules"

/**
 * Runs one builder call and returns whether it took effect. A missing optional package is logged
 * and gives false, while a missing required package or any other runtime failure is rethrown as
 * IllegalStateException.
 */
private fun applyAndroidAppRule(
    packageName: String,
    action: String,
    required: Boolean,
    block: () -> Unit,
): Boolean {
    return try {
        block()
        true
    } catch (error: PackageManager.NameNotFoundException) {
        if (!required) {
            Log.w(APP_RULES_TAG, "Skipping split-tunnel package because it is not installed")
            return false
        }
        throw IllegalStateException(
            "Unable to $action required client app package on VpnService.Builder",
            error,
        )
    } catch (error: RuntimeException) {
        throw IllegalStateException(
            "Unable to $action app package on VpnService.Builder",
            error,
        )
    }
}

@Suppress("CognitiveComplexMethod")
fun VpnService.Builder.applyAndroidAppRuleSet(
    routing: ObvoroRuntimeRouting,
    selfPackage: String,
    includeSelfPackage: Boolean = true,
) {
    val resolved = resolveAndroidAppRuleSet(
        routing = routing,
        selfPackage = selfPackage,
        includeSelfPackage = includeSelfPackage,
    )
    // An invalid set stops here, so the builder gets no app rules.
    resolved.invalidReasonCode?.let {
        MetricsLogger.log("Invalid Android split-tunnel app rule set: $it")
        return
    }
    var appliedIncludeOnlyAllow = false
    for (packageName in resolved.allowedPackages) {
        val wasApplied = applyAndroidAppRule(packageName, "allow", required = false) {
            addAllowedApplication(packageName)
        }
        appliedIncludeOnlyAllow = appliedIncludeOnlyAllow || wasApplied
    }
    // If none of the include-only packages is installed, this is logged as a failure; the
    // disallowed list is empty in this mode anyway.
    if (resolved.allowedPackages.isNotEmpty() && !appliedIncludeOnlyAllow) {
        val reason = "Unable to apply Android include-only split tunnel: no selected packages are installed"
        MetricsLogger.log(reason)
        return
    }
    for (packageName in resolved.disallowedPackages) {
        // Only the app's own package is required, so its absence throws while other missing
        // packages are skipped.
        applyAndroidAppRule(packageName, "disallow", required = packageName == selfPackage) {
            addDisallowedApplication(packageName)
        }
    }
}

internal fun resolveAndroidAppRuleSet(
    routing: ObvoroRuntimeRouting,
    selfPackage: String,
    includeSelfPackage: Boolean = true,
): ResolvedAndroidAppRuleSet {
    // Without app rules, only the app's own package is disallowed, or nothing is when
    // includeSelfPackage is false.
    val rules = routing.appRules ?: return ResolvedAndroidAppRuleSet(
        disallowedPackages = if (includeSelfPackage) {
            listOf(selfPackage)
        } else {
            emptyList()
        },
    )
    // Matching is case-insensitive under Locale.US and keeps the first spelling, e.g. [" Foo ",
    // "foo", "", selfPackage] becomes ["Foo"].
    val selfKey = selfPackage.lowercase(Locale.US)
    val seen = linkedSetOf<String>()
    val packages = rules.packages
        .map { packageName -> packageName.trim() }
        .filter { packageName ->
            packageName.isNotEmpty() &&
                packageName.lowercase(Locale.US) != selfKey &&
                seen.add(packageName.lowercase(Locale.US))
        }

    // Any other mode string falls back to the same result as having no rules.
    return when (rules.mode) {
        "include_only" -> {
            // The own package is allowed only when includeSelfPackage is false. With true, an
            // empty selection is invalid; with false, the list always holds at least the own
            // package.
            val allowedPackages = buildList {
                if (!includeSelfPackage) {
                    add(selfPackage)
                }
                addAll(packages)
            }
                .distinct()
                .sorted()
            if (allowedPackages.isEmpty()) {
                ResolvedAndroidAppRuleSet(invalidReasonCode = INVALID_EMPTY_ACTIVE_SELECTION)
            } else {
                ResolvedAndroidAppRuleSet(allowedPackages = allowedPackages)
            }
        }
        "exclude_only" -> {
            // An empty selection is invalid here even though the own package alone could still be
            // disallowed.
            if (packages.isEmpty()) {
                ResolvedAndroidAppRuleSet(invalidReasonCode = INVALID_EMPTY_ACTIVE_SELECTION)
            } else {
                val disallowedPackages = buildList {
                    if (includeSelfPackage) {
                        add(selfPackage)
                    }
                    addAll(packages)
                }.distinct().sorted()
                ResolvedAndroidAppRuleSet(disallowedPackages = disallowedPackages)
            }
        }
        else -> ResolvedAndroidAppRuleSet(
            disallowedPackages = if (includeSelfPackage) {
                listOf(selfPackage)
            } else {
                emptyList()
            },
        )
    }
}
