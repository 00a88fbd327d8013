/*
 * Builds a JSON diagnostics report for the Android tunnel host from a tunnel snapshot, the runtime
 * bundle, log lines and optional engine, boot-restore and network-monitor events.
 * buildHostDiagnosticsJson writes a flat top-level object and then nests a manifest built from the
 * same inputs. Private helpers turn each input into a small object of flags, counts and nullable
 * fields. Free text such as log lines and error messages passes through redactSensitiveText, an
 * ordered chain of regex replacements, and each log line is then capped at 1024 UTF-8 bytes.
 * Routing package lists are reported as counts only.
 */
package com.obvoro.client.tunnel

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.engine.AndroidXrayHostCapabilities
import com.obvoro.client.tunnel.engine.AppliedVpnNetworkSettings
import com.obvoro.client.tunnel.engine.EngineDiagnostics
import com.obvoro.client.tunnel.engine.resolveAndroidAppRuleSet

import org.json.JSONArray
import org.json.JSONObject

/**
 * Regex alternation fragment that is spliced into the array, quoted and plain secret patterns, and
 * matched case-insensitively there. Each [_-]? accepts snake_case, kebab-case or joined spellings,
 * so private_key, private-key and privatekey all match. There is no word boundary before a key, so
 * a longer key that ends in a listed name, such as my_password=, is also caught.
 */
private const val sensitiveDiagnosticKeys =
    "header[_-]?protection[_-]?key|" +
        "private[_-]?key|preshared[_-]?key|public[_-]?key|short[_-]?id|server[_-]?name|" +
        "bootstrap[_-]?ip|bootstrap[_-]?ips|bootstrap[_-]?endpoint[_-]?ip|uuid|hwid|remote[_-]?hwid|" +
        "external[_-]?ref|remnawave[_-]?user[_-]?(?:uuid|id)|client[_-]?ip|remote[_-]?ip|" +
        "user[_-]?agent|" +
        "authorization|x[_-]?internal[_-]?service[_-]?auth|x[_-]?remnawave[_-]?signature|remnawave[_-]?signature|token|access[_-]?token|refresh[_-]?token|" +
        "activation[_-]?code|runtime[_-]?bundle(?:_json)?|password|cookie|set[_-]?cookie|" +
        "subscription[_-]?url|xray[_-]?subscription[_-]?(?:url|link)|connect[_-]?url|profile[_-]?url|" +
        "device[_-]?id|secret[_-]?key|session[_-]?id|" +
        "user[_-]?id|account[_-]?id|customer[_-]?id|stripe[_-]?customer[_-]?id|" +
        "payment[_-]?method|receipt|transaction[_-]?id|order[_-]?id|" +
        "csrf(?:[_-]?token)?|api[_-]?key|api[_-]?token|client[_-]?secret|access[_-]?key|auth[_-]?token|id[_-]?token|" +
        "signature|sig|private[_-]?dns[_-]?specifier"

internal const val diagnosticsLogLineLimit = 200
/**
 * Reported as ring_log_limit_bytes when the caller passes no DiagnosticsLogSnapshot.
 */
internal const val diagnosticsLogByteLimit = 65536

/**
 * Covers the JSON form of a bearer header. Group 1 keeps the optionally quoted key, the colon, an
 * optional quote and "bearer ", and group 2, the token, ends at whitespace, a quote, a comma or a
 * closing brace. Example: {"authorization":"Bearer abc.def"} becomes {"authorization":"Bearer
 * <redacted>"}.
 */
private val authorizationJsonBearerPattern =
    Regex("(?i)([\"']?authorization[\"']?\\s*:\\s*[\"']?\\s*bearer\\s+)([^\\s\"',}]+)")

/**
 * Covers the plain header form, such as "Authorization: Bearer xyz", where the token ends at
 * whitespace, a double quote or a comma.
 */
private val authorizationBearerPattern =
    Regex("(?i)(authorization\\s*:\\s*bearer\\s+)([^\\s\",]+)")

/**
 * Catches any remaining "bearer <token>" without an authorization key. It also matches text the
 * two patterns above already produced, but it only rewrites <redacted> to itself, so running it
 * again changes nothing.
 */
private val bearerPattern =
    Regex("(?i)(bearer\\s+)([^\\s\",]+)")

/**
 * Replaces the whole proxy URI, including any credentials in it, up to whitespace, a quote, an
 * angle bracket or a parenthesis.
 */
private val vpnUriPattern =
    Regex("(?i)\\b(?:vless|vmess|trojan|ss|ssr|hysteria2?|tuic|wireguard|wg|amneziawg)://[^\\s\"'<>()]+")

private val subscriptionUrlPattern =
    Regex("(?i)\\bhttps?://[^\\s\"'<>()]*(?:/sub/|/api/sub/|subscription|subscribe|sublink|xray|remnawave|token|signature|hwid|uuid)[^\\s\"'<>()]*")

private val arraySecretPattern =
    Regex("(?i)([\"']?(?:$sensitiveDiagnosticKeys)[\"']?\\s*[:=]\\s*)\\[[^\\]]*]")

/**
 * Keeps the key, the separator and both quote characters and replaces only the text between them,
 * so an empty value "" also becomes "<redacted>". After this pass, the plain pattern cannot match
 * the same value again, because the next character after the separator is a quote, which its value
 * class excludes.
 */
private val quotedSecretPattern =
    Regex("(?i)([\"']?(?:$sensitiveDiagnosticKeys)[\"']?\\s*[:=]\\s*[\"'])([^\"']*)([\"'])")

/**
 * Handles unquoted values, which run until whitespace, a comma, a semicolon, a closing brace or
 * bracket, or a quote. Example: token=abc123; becomes token=<redacted>;.
 */
private val plainSecretPattern =
    Regex("(?i)([\"']?(?:$sensitiveDiagnosticKeys)[\"']?\\s*[:=]\\s*)([^\\s,;}\\]\"']+)")

/**
 * Per-line cap in UTF-8 bytes, and the truncation marker counts toward it.
 */
private const val diagnosticsLineMaxBytes = 1024
private const val diagnosticsHostVersion = "android-host.v1"

/**
 * Returns the report as a compact JSON string. log_lines is always built from rawLogLines, while a
 * passed logSnapshot contributes only its omitted and truncated counts and its byte limit.
 */
fun buildHostDiagnosticsJson(
    snapshot: TunnelSnapshot,
    runtimeBundle: ObvoroRuntimeBundle?,
    rawLogLines: List<String>,
    logSnapshot: DiagnosticsLogSnapshot? = null,
    lastErrorMessage: String?,
    ownPackageName: String = "com.obvoro.client",
    engineExitCode: Int? = null,
    xrayDiagnostics: EngineDiagnostics? = null,
    bootRestoreEvent: BootRestoreEvent? = null,
    runtimeNetworkEvent: AndroidRuntimeNetworkEvent? = null,
): String {
    // An explicit lastErrorMessage wins over the snapshot's own message, and whichever is chosen
    // is redacted. If both are null, host_error is written as JSON null.
    val redactedLastError = (lastErrorMessage ?: snapshot.lastErrorMessage)?.redactSensitiveText()
    // Each line is stripped of NUL characters, trimmed, redacted and capped. Lines that end up
    // empty are dropped, so blank log lines never reach log_lines.
    val sanitizedLines = rawLogLines
        .mapNotNull { line -> line.sanitizeLogLine().takeIf { it.isNotEmpty() } }
    // Without a caller snapshot, both counts are reported as 0 and the default byte limit of 65536
    // is used.
    val effectiveLogSnapshot = logSnapshot ?: DiagnosticsLogSnapshot(
        lines = sanitizedLines,
        omittedLineCount = 0,
        truncatedLineCount = 0,
        limitBytes = diagnosticsLogByteLimit,
    )
    // The privacy manifest's allowed_top_level list names these keys, so adding a key here without
    // adding it there puts the two out of step. bootstrap_endpoint_ip only shows whether an
    // endpoint was selected: it is "<redacted>" or null, never the address itself.
    val json = JSONObject()
        .put("format", "obvoro.diagnostics.v1")
        .put("host_version", diagnosticsHostVersion)
        .put("host_capabilities", JSONArray(AndroidXrayHostCapabilities.INSTANCE.capabilities))
        .put("platform", "android")
        .put("os_version", currentOsVersion())
        .put("server_id", snapshot.serverId ?: JSONObject.NULL)
        .put("protocol", snapshot.protocol ?: JSONObject.NULL)
        .put("current_phase", snapshot.phase.name)
        .put("snapshot", snapshot.toDiagnosticsJson())
        .put("log_lines", JSONArray(sanitizedLines))
        .put("ring_log_omitted_line_count", effectiveLogSnapshot.omittedLineCount)
        .put("ring_log_truncated_line_count", effectiveLogSnapshot.truncatedLineCount)
        .put("ring_log_limit_bytes", effectiveLogSnapshot.limitBytes)
        .put("runtime_bundle_schema", runtimeBundle?.schema ?: JSONObject.NULL)
        .put("routing_geo_assets", runtimeBundle.routingGeoAssetsDiagnostics())
        .put("app_split_tunnel", runtimeBundle.appSplitTunnelDiagnostics(ownPackageName))
        .put("bootstrap_endpoint_ip", runtimeBundle.selectedBootstrapEndpoint()?.let { "<redacted>" } ?: JSONObject.NULL)
        .put("kill_switch_armed", snapshot.killSwitchArmed)
        .put("always_on_enabled", snapshot.alwaysOnEnabled)
        .put("lockdown_enabled", snapshot.lockdownEnabled)
        .put("boot_restore", bootRestoreDiagnostics(bootRestoreEvent))
        .put("runtime_network_monitor", runtimeNetworkEventDiagnostics(runtimeNetworkEvent))
        .put("host_error", redactedLastError ?: JSONObject.NULL)
        .put("engine_exit_code", engineExitCode ?: JSONObject.NULL)
    // Engine-applied settings are merged into the top-level object only when xrayDiagnostics
    // carries them, and otherwise no keys are added.
    xrayDiagnostics?.appliedNetworkSettings?.let { appliedNetworkSettings ->
        appliedNetworkSettings.putInto(json)
    }
    // The manifest is added last and reads the same snapshot, bundle and event inputs as the
    // fields above.
    json.put(
        "manifest",
        snapshot.buildHostDiagnosticsManifest(
            runtimeBundle = runtimeBundle,
            ownPackageName = ownPackageName,
            xrayDiagnostics = xrayDiagnostics,
            runtimeNetworkEvent = runtimeNetworkEvent,
        ),
    )
    return json.toString()
}

/**
 * Describes the report itself: its format, the host, a runtime summary, network counts, the
 * privacy policy, and lists of included and excluded sources. In the runtime summary, snapshot
 * values win and bundle values fill in for nulls, so protocol falls back from snapshot.protocol to
 * runtimeBundle.protocol and then to null. kill_switch_enabled reflects the bundle's policy, while
 * kill_switch_armed reflects the snapshot state. errors is always an empty array.
 */
private fun TunnelSnapshot.buildHostDiagnosticsManifest(
    runtimeBundle: ObvoroRuntimeBundle?,
    ownPackageName: String,
    xrayDiagnostics: EngineDiagnostics?,
    runtimeNetworkEvent: AndroidRuntimeNetworkEvent?,
): JSONObject =
    JSONObject()
        .put("bundle_format", "obvoro.diagnostics.v1")
        .put("generated_by", "android_tunnel_host")
        .put("host_version", diagnosticsHostVersion)
        .put(
            "os",
            JSONObject()
                .put("platform", "android")
                .put("version", currentOsVersion()),
        )
        .put(
            "runtime",
            JSONObject()
                .put("protocol", protocol ?: runtimeBundle?.protocol ?: JSONObject.NULL)
                .put("selected_protocol", selectedProtocol ?: JSONObject.NULL)
                .put("routing_mode", routingMode ?: runtimeBundle?.routing?.mode ?: JSONObject.NULL)
                .put("runtime_schema", runtimeBundle?.schema ?: JSONObject.NULL)
                .put("current_phase", phase.name)
                .put("kill_switch_enabled", runtimeBundle?.policy?.killSwitch == true)
                .put("kill_switch_armed", killSwitchArmed)
                .put("always_on_enabled", alwaysOnEnabled)
                .put("lockdown_enabled", lockdownEnabled)
                .put("routing_geo_assets", runtimeBundle.routingGeoAssetsDiagnostics()),
        )
        .put("network", androidNetworkDiagnostics(runtimeBundle, xrayDiagnostics?.appliedNetworkSettings))
        .put("network_monitor", runtimeNetworkEventDiagnostics(runtimeNetworkEvent))
        .put("app_split_tunnel", runtimeBundle.appSplitTunnelDiagnostics(ownPackageName))
        .put("privacy", buildHostDiagnosticsPrivacyManifest())
        .put(
            "included_sources",
            JSONArray(
                listOf(
                    "host_contract",
                    "host_snapshot",
                    "host_ring_log_tail",
                    "runtime_bundle_summary",
                    "route_dns_summary",
                    "android_runtime_network_monitor",
                    "android_vpn_service_policy_state",
                    "app_split_tunnel_counts",
                    "boot_restore_decision",
                    "engine_network_settings_counts",
                    "privacy_redaction_policy",
                ),
            ),
        )
        .put(
            "excluded_sources",
            diagnosticsSourceNotes(
                "runtime_bundle_raw" to "contains private keys, endpoint identifiers, and signed session material",
                "raw_credentials" to "tokens, activation codes, keys, cookies, signatures, and subscription URLs are excluded or redacted",
                "app_package_ids" to "Android split-tunnel support exposes package counts only, never installed app package identifiers",
            ),
        )
        .put("errors", JSONArray())

/**
 * Turns each (source, reason) pair into a {"source", "reason"} object, keeping the argument order.
 */
private fun diagnosticsSourceNotes(vararg sources: Pair<String, String>): JSONArray =
    JSONArray().apply {
        sources.forEach { (source, reason) ->
            put(
                JSONObject()
                    .put("source", source)
                    .put("reason", reason),
            )
        }
    }

/**
 * Fixed description of the redaction policy. It reads no inputs, so it is identical in every
 * report.
 */
private fun buildHostDiagnosticsPrivacyManifest(): JSONObject =
    JSONObject()
        .put("redaction", "allowlist_with_secret_redaction")
        .put("secret_policy", "exclude_raw_runtime_bundle_app_package_ids_and_redact_known_secret_fields")
        .put(
            "allowed_top_level",
            JSONArray(
                listOf(
                    "format",
                    "host_version",
                    "host_capabilities",
                    "platform",
                    "os_version",
                    "server_id",
                    "protocol",
                    "current_phase",
                    "snapshot",
                    "log_lines",
                    "ring_log_omitted_line_count",
                    "ring_log_truncated_line_count",
                    "ring_log_limit_bytes",
                    "runtime_bundle_schema",
                    "routing_geo_assets",
                    "app_split_tunnel",
                    "bootstrap_endpoint_ip",
                    "kill_switch_armed",
                    "always_on_enabled",
                    "lockdown_enabled",
                    "boot_restore",
                    "runtime_network_monitor",
                    "host_error",
                    "engine_exit_code",
                    "network_settings_applied",
                    "applied_dns_servers",
                    "applied_dns_server_route_workaround_routes",
                    "applied_ipv4_included_routes",
                    "applied_ipv4_excluded_routes",
                    "applied_ipv6_included_routes",
                    "applied_ipv6_excluded_routes",
                    "route_exclusion_supported",
                    "manifest",
                ),
            ),
        )

/**
 * With no event, recorded is false, network_key_recorded is false, private_dns_mode is "unknown"
 * and every other field is JSON null. With an event that has no current network state, only the
 * event-level fields (reason, previous_transport, reconnect and unavailable flags, timestamp) are
 * filled.
 */
private fun runtimeNetworkEventDiagnostics(event: AndroidRuntimeNetworkEvent?): JSONObject {
    val current = event?.current
    return JSONObject()
        .put("recorded", event != null)
        .put("reason", event?.reasonCode ?: JSONObject.NULL)
        .put("transport", current?.transport?.code ?: JSONObject.NULL)
        .put("previous_transport", event?.previousTransport?.code ?: JSONObject.NULL)
        .put("validated", current?.validated ?: JSONObject.NULL)
        .put("captive_portal", current?.captivePortal ?: JSONObject.NULL)
        .put("network_available", current?.networkAvailable ?: JSONObject.NULL)
        .put("has_internet_capability", current?.hasInternetCapability ?: JSONObject.NULL)
        .put("has_not_vpn_capability", current?.hasNotVpnCapability ?: JSONObject.NULL)
        .put("has_not_restricted_capability", current?.hasNotRestrictedCapability ?: JSONObject.NULL)
        .put("has_not_suspended_capability", current?.hasNotSuspendedCapability ?: JSONObject.NULL)
        .put("access_blocked", current?.accessBlocked ?: JSONObject.NULL)
        .put("metered", current?.metered ?: JSONObject.NULL)
        .put("roaming", current?.roaming ?: JSONObject.NULL)
        .put("dns_server_count", current?.dnsServerCount ?: JSONObject.NULL)
        .put("route_count", current?.routeCount ?: JSONObject.NULL)
        .put("mtu", current?.mtu ?: JSONObject.NULL)
        .put("private_dns_active", current?.privateDnsActive ?: JSONObject.NULL)
        .put("private_dns_mode", current?.privateDnsMode ?: "unknown")
        .put("location_permission_granted", current?.locationPermissionGranted ?: JSONObject.NULL)
        .put("reconnect_recommended", event?.reconnectRecommended ?: JSONObject.NULL)
        .put("mark_network_unavailable", event?.markNetworkUnavailable ?: JSONObject.NULL)
        .put("recorded_at_ms", event?.timestampMs ?: JSONObject.NULL)
        // Only whether a network key exists is reported, never the key itself.
        .put("network_key_recorded", current?.networkKey != null)
}

/**
 * With no event, recorded is false and the four remaining fields are JSON null.
 */
private fun bootRestoreDiagnostics(event: BootRestoreEvent?): JSONObject =
    JSONObject()
        .put("recorded", event != null)
        .put("action", event?.action ?: JSONObject.NULL)
        .put("decision", event?.decision ?: JSONObject.NULL)
        .put("reason", event?.reason ?: JSONObject.NULL)
        .put("recorded_at_ms", event?.recordedAtMs ?: JSONObject.NULL)

/**
 * Writes only counts and flags, never server addresses or DNS server values. dns_configured is
 * true when either the bundle's DNS list or the applied DNS list is non-empty.
 */
private fun androidNetworkDiagnostics(
    runtimeBundle: ObvoroRuntimeBundle?,
    appliedNetworkSettings: AppliedVpnNetworkSettings?,
): JSONObject {
    val dnsServers = runtimeBundle?.dns?.servers.orEmpty()
    val appliedDnsServers = appliedNetworkSettings?.dnsServers.orEmpty()
    // Sums the five applied route lists, and is 0 when no settings were applied. Example: 1
    // workaround route, 2 IPv4 included and 1 IPv6 included give 4.
    val appliedRouteCount =
        appliedNetworkSettings?.let {
            it.dnsServerRouteWorkaroundRoutes.size +
                it.ipv4IncludedRoutes.size +
                it.ipv4ExcludedRoutes.size +
                it.ipv6IncludedRoutes.size +
                it.ipv6ExcludedRoutes.size
        } ?: 0
    return JSONObject()
        .put("endpoint_count", runtimeBundle?.server?.bootstrapIps?.size ?: 0)
        .put("endpoint_port_configured", (runtimeBundle?.server?.port ?: 0) > 0)
        .put("dns_configured", dnsServers.isNotEmpty() || appliedDnsServers.isNotEmpty())
        .put("dns_server_count", dnsServers.size)
        .put("allowed_route_count", expectedAndroidRouteCount(runtimeBundle))
        .put("applied_dns_server_count", appliedDnsServers.size)
        .put("applied_route_count", appliedRouteCount)
        .put("strict_dns_required", runtimeBundle.strictDnsRequired())
        .put("plaintext_dns_fallback_allowed", runtimeBundle.plaintextDnsFallbackAllowed())
        .put("dns_leak_guard_enabled", runtimeBundle?.dns?.leakGuard == true)
        .put("dns_bootstrap_server_count", runtimeBundle?.dns?.bootstrapServers?.size ?: 0)
        .put("route_exclusion_supported", appliedNetworkSettings?.routeExclusionSupported ?: JSONObject.NULL)
        .put("configured_app_package_count", runtimeBundle?.routing?.appRules?.packages?.size ?: 0)
}

/**
 * Package identifiers are never written, only the sizes of the configured and resolved lists. mode
 * defaults to "none" when the bundle has no app rules.
 */
private fun ObvoroRuntimeBundle?.appSplitTunnelDiagnostics(ownPackageName: String): JSONObject {
    val rules = this?.routing?.appRules
    // Resolution uses the host's own package name. A null result, when there is no bundle or no
    // routing, makes every resolved count 0 and has_invalid_rule false.
    val resolved = this?.routing?.let { resolveAndroidAppRuleSet(it, ownPackageName) }
    return JSONObject()
        .put("mode", rules?.mode ?: "none")
        .put("platform_support_level", rules?.platformSupportLevel ?: JSONObject.NULL)
        .put("rule_source", rules?.ruleSource ?: JSONObject.NULL)
        .put("configured_package_count", rules?.packages?.size ?: 0)
        .put("resolved_allowed_package_count", resolved?.allowedPackages?.size ?: 0)
        .put("resolved_disallowed_package_count", resolved?.disallowedPackages?.size ?: 0)
        .put("validation_error_count", rules?.validationErrors?.size ?: 0)
        .put("has_invalid_rule", resolved?.invalidReasonCode != null)
        .put("invalid_rule_code", resolved?.invalidReasonCode ?: JSONObject.NULL)
}

private fun ObvoroRuntimeBundle?.routingGeoAssetsDiagnostics(): JSONObject {
    val geo = this?.routing?.geoAssets
    // A non-null verified asset sets verified_local_file to true, and its publishedAt takes
    // precedence over the configured geoAssets value.
    val verified = this?.verifiedRoutingAsset
    return JSONObject()
        .put("configured", geo != null)
        .put("asset_set_id", geo?.assetSetId ?: JSONObject.NULL)
        .put("version", geo?.version ?: JSONObject.NULL)
        .put("sha256", geo?.sha256 ?: JSONObject.NULL)
        .put("published_at", verified?.publishedAt ?: geo?.publishedAt ?: JSONObject.NULL)
        .put("update_channel", geo?.updateChannel ?: JSONObject.NULL)
        .put("verified_local_file", verified != null)
        .put("source", verified?.source ?: JSONObject.NULL)
        .put("cached_at", verified?.cachedAt ?: JSONObject.NULL)
        .put("prepared_at", verified?.preparedAt ?: JSONObject.NULL)
        .put("domain_suffix_count", this?.routing?.domesticDomainSuffixes?.size ?: 0)
        .put("exception_host_count", this?.routing?.domesticExceptionHosts?.size ?: 0)
        .put("ip_cidr_count", this?.routing?.domesticIpCidrs?.size ?: 0)
}

/**
 * Joins the JVM properties os.name, os.version and os.arch with spaces, skipping any that are
 * missing, and returns an empty string if all three are absent.
 */
private fun currentOsVersion(): String =
    listOfNotNull(System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"))
        .joinToString(" ")

/**
 * Null for a missing bundle or a private profile. Otherwise it returns the first bootstrap IP, or
 * the server host when there are none. Callers here use it only to test for presence.
 */
private fun ObvoroRuntimeBundle?.selectedBootstrapEndpoint(): String? =
    if (this == null || isPrivateProfile) null else server.bootstrapIps.firstOrNull() ?: server.host

/**
 * An explicit allowedIps list decides the count. Otherwise full_tunnel mode gives 1, or 2 when
 * ipv6 is set, and any other mode gives 0. Example: empty allowedIps with full_tunnel and ipv6
 * gives 2.
 */
private fun expectedAndroidRouteCount(runtimeBundle: ObvoroRuntimeBundle?): Int {
    val routing = runtimeBundle?.routing ?: return 0
    return when {
        routing.allowedIps.isNotEmpty() -> routing.allowedIps.size
        routing.mode == "full_tunnel" -> if (routing.ipv6) 2 else 1
        else -> 0
    }
}

/**
 * True when either the DNS leak guard or the policy's strict-DNS flag is set, and false for a null
 * bundle.
 */
private fun ObvoroRuntimeBundle?.strictDnsRequired(): Boolean =
    this?.dns?.leakGuard == true || this?.policy?.leakDefense?.strictDns == true

/**
 * True when either the DNS setting or the leak-defense policy permits plaintext fallback.
 */
private fun ObvoroRuntimeBundle?.plaintextDnsFallbackAllowed(): Boolean =
    this?.dns?.allowPlaintextFallback == true || this?.policy?.leakDefense?.allowPlaintextDnsFallback == true

fun String.sanitizeLogLine(): String =
    sanitizeLogLineForBuffer().line

/**
 * Redaction runs on the full line before the byte cap, so truncated is true only when the cap
 * shortened the redacted text. An input that is only NULs or whitespace returns an empty,
 * non-truncated line.
 */
internal fun String.sanitizeLogLineForBuffer(): SanitizedLogLine {
    val source = replace("\u0000", "").trim()
    if (source.isEmpty()) {
        return SanitizedLogLine(line = "", truncated = false)
    }
    val redacted = source.redactSensitiveText()
    val bounded = redacted.truncateUtf8(diagnosticsLineMaxBytes)
    return SanitizedLogLine(line = bounded, truncated = bounded != redacted)
}

// Bearer tokens and URIs are masked before the generic key/value patterns run.
fun String.redactSensitiveText(): String =
    authorizationJsonBearerPattern.replace(this, "$1<redacted>")
        .let { authorizationBearerPattern.replace(it, "$1<redacted>") }
        .let { bearerPattern.replace(it, "$1<redacted>") }
        .let { vpnUriPattern.replace(it, "<redacted-vpn-uri>") }
        .let { subscriptionUrlPattern.replace(it, "<redacted-subscription-url>") }
        .let { arraySecretPattern.replace(it, "$1<redacted>") }
        .let { quotedSecretPattern.replace(it, "$1<redacted>$3") }
        .let { plainSecretPattern.replace(it, "$1<redacted>") }

// Cuts the string so that it plus the marker suffix fits into maxBytes of UTF-8.
private fun String.truncateUtf8(maxBytes: Int): String {
    // Text already within the limit is returned unchanged, with no marker added.
    if (toByteArray(Charsets.UTF_8).size <= maxBytes) {
        return this
    }
    val suffix = "...<truncated>"
    // The 14-byte marker leaves a budget of 1010 bytes at maxBytes 1024. If maxBytes is smaller
    // than the marker, the budget clamps to 0 and the result is the marker alone.
    val budget = (maxBytes - suffix.toByteArray(Charsets.UTF_8).size).coerceAtLeast(0)
    val truncated = StringBuilder()
    for (char in this) {
        // Re-encodes the growing prefix for each character, so multi-byte characters are never
        // split. Example: with 3-byte characters, 336 fit in the 1010-byte budget, the 337th would
        // need 1011, and the result is 1008 + 14 = 1022 bytes.
        if ("$truncated$char".toByteArray(Charsets.UTF_8).size > budget) {
            break
        }
        truncated.append(char)
    }
    return "$truncated$suffix"
}

/**
 * Encoded length in bytes, not characters. Example: "é" has length 1 but utf8Size 2.
 */
internal fun String.utf8Size(): Int =
    toByteArray(Charsets.UTF_8).size

/**
 * Mirrors the snapshot's fields as they are, with nulls written as JSON null. Only
 * last_error_message is passed through redaction.
 */
private fun TunnelSnapshot.toDiagnosticsJson(): JSONObject =
    JSONObject()
        .put("phase", phase.name)
        .put("protocol", protocol ?: JSONObject.NULL)
        .put("server_id", serverId ?: JSONObject.NULL)
        .put("selected_protocol", selectedProtocol ?: JSONObject.NULL)
        .put("connected_since_ms", connectedSinceMs ?: JSONObject.NULL)
        .put("bytes_up", bytesUp)
        .put("bytes_down", bytesDown)
        .put("last_handshake_at_ms", lastHandshakeAtMs ?: JSONObject.NULL)
        .put("kill_switch_armed", killSwitchArmed)
        .put("always_on_enabled", alwaysOnEnabled)
        .put("lockdown_enabled", lockdownEnabled)
        .put("last_error_code", lastErrorCode ?: JSONObject.NULL)
        .put("last_error_message", lastErrorMessage?.redactSensitiveText() ?: JSONObject.NULL)
