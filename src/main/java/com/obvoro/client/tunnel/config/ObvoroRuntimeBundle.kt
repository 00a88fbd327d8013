package com.obvoro.client.tunnel.config

import java.time.Instant

import org.json.JSONObject

data class ObvoroRuntimeBundle(
    val schema: String,
    val sessionId: String,
    val issuedAt: String,
    val expiresAt: String,
    val protocol: String,
    val privateProfileId: String? = null,
    val wireguard: PrivateWireGuardConfig? = null,
    val engine: String? = null,
    val nativeSessionBinding: String? = null,
    val killSwitchMode: String? = null,
    val server: ObvoroRuntimeServer,
    val dns: ObvoroRuntimeDns = ObvoroRuntimeDns(),
    val routing: ObvoroRuntimeRouting,
    val policy: ObvoroRuntimePolicy,
    val transitionPolicy: ObvoroRuntimeTransitionPolicy,
    val refresh: ObvoroRuntimeRefresh? = null,
    val xray: XrayRuntime? = null,
    val awg: AwgRuntime? = null,
    val obfuscationProxy: ObvoroObfuscationProxyRuntime? = null,
    val verifiedRoutingAsset: ObvoroVerifiedRoutingAssetProof? = null,
    val localSiteRules: ObvoroLocalSiteRules? = null,
) {
    /**
     * Reports xray.reality whenever the Xray core runs, including private WireGuard and AmneziaWG
     * smart_tunnel.
     */
    val nativeRuntimeIdentity: String
        get() = if (usesXrayRoutingCore) "xray.reality" else protocol

    val requiresPrivatePeerProof: Boolean
        get() = isPrivateProfile && protocol in setOf("wireguard", "amneziawg")

    val requiresProtectedConnectedProof: Boolean
        get() = (protocol == "xray.reality" && xray != null) || usesAwgRoutingCore

    val usesAwgRoutingCore: Boolean
        get() = protocol == "amneziawg" && routing.mode == "smart_tunnel" && engine == "xray-awg"

    /**
     * True for xray.reality, for private-profile WireGuard, and for the AmneziaWG smart_tunnel
     * lane.
     */
    val usesXrayRoutingCore: Boolean
        get() = protocol == "xray.reality" || (isPrivateProfile && protocol == "wireguard") || usesAwgRoutingCore

    val isPrivateProfile: Boolean
        get() = privateProfileId != null

    /**
     * Private profiles fail through require with IllegalArgumentException, while other lanes throw
     * RuntimeBundleException.
     */
    internal fun validateExecutionLane() {
        if (isPrivateProfile) {
            require(
                schema == "obvoro.private-profile.v1" &&
                    engine == null &&
                    protocol in setOf("wireguard", "amneziawg", "xray.reality"),
            )
            return
        }

        val awgXrayLane = protocol == "amneziawg" && routing.mode == "smart_tunnel"
        // && binds tighter than ||, so engine must be exactly "xray-awg" on the amneziawg
        // smart_tunnel lane and null on every other lane.
        if (awgXrayLane && engine != "xray-awg" || !awgXrayLane && engine != null) {
            throw RuntimeBundleException("engine is unsupported for runtime protocol")
        }
    }

    companion object {
        fun parse(text: String, now: Instant = Instant.now()): ObvoroRuntimeBundle {
            val root = parseRuntimeBundleObject(text)
            // Private profiles and handoffs return early, so the field checks below apply only to
            // obvoro.runtime.v1 bundles.
            when (val schema = root.requireString("schema")) {
                "obvoro.runtime.v1" -> Unit
                "obvoro.private-profile.v1" -> return PrivateServerProfile.parse(root, now)
                "obvoro.host-runtime-handoff.v1" -> return parseRuntimeHandoff(root, now)
                else -> throw RuntimeBundleException("Unsupported runtime bundle schema; client update may be required")
            }

            // Read before construction because the refresh policy is parsed against both
            // timestamps.
            val issuedAt = root.requireString("issued_at")
            val expiresAt = root.requireString("expires_at")
            val protocol = root.requireString("protocol")
            rejectUnsupportedRawRuntimeBlocks(root)

            val bundle = ObvoroRuntimeBundle(
                schema = schema,
                sessionId = root.requireString("session_id"),
                issuedAt = issuedAt,
                expiresAt = expiresAt,
                protocol = protocol,
                server = root.requireObject("server").toServer(),
                dns = root.requireObject("dns").toDns(),
                routing = root.requireObject("routing").toRouting(now),
                policy = root.requireObject("policy").toPolicy(),
                transitionPolicy = root.optionalObject("transition_policy")?.toTransitionPolicy()
                    ?: ObvoroRuntimeTransitionPolicy.failClosed(),
                refresh = root.optionalObject("refresh")?.toRefreshPolicy(issuedAt, expiresAt),
                xray = root.optionalObject("xray")?.toXrayRuntime(),
                awg = root.optionalObject("awg")?.toAwgRuntime(),
                obfuscationProxy = root.optionalObject("obfuscation_proxy")?.toObfuscationProxyRuntime(),
                engine = parseExecution(root),
            )

            // Only these two protocols are accepted here. WireGuard arrives only through the
            // private-profile schema.
            when (protocol) {
                "xray.reality" -> {
                    bundle.validateExecutionLane()
                    if (bundle.xray == null) {
                        throw RuntimeBundleException("xray runtime block is required for xray.reality")
                    }
                    if (bundle.awg != null) {
                        throw RuntimeBundleException("awg runtime block must not be present for xray.reality")
                    }
                }
                "amneziawg" -> {
                    bundle.validateExecutionLane()
                    if (bundle.awg == null) {
                        throw RuntimeBundleException("awg runtime block is required for amneziawg")
                    }
                    if (bundle.xray != null) {
                        throw RuntimeBundleException("xray runtime block must not be present for amneziawg")
                    }
                }
                else -> throw RuntimeBundleException("Unsupported protocol")
            }

            bundle.validateLeakDefenseContract()
            bundle.validateObfuscationProxyContract()
            bundle.validateLeakDefense()
            // DNS filtering is allowed only on the Xray routing core, and only with leak guard on
            // and plaintext fallback off.
            bundle.dns.filtering?.let { filtering ->
                if (!bundle.usesXrayRoutingCore) {
                    throw RuntimeBundleException("dns.filtering is unsupported for protocol $protocol")
                }
                if (!(
                        bundle.dns.leakGuard == true &&
                            bundle.dns.allowPlaintextFallback == false &&
                            bundle.dns.survivability != null &&
                            filtering.resolverGroups.size - 1 >= bundle.dns.survivability!!.minResolverQuorum
                        )
                ) {
                    throw RuntimeBundleException("dns.filtering requires strict baseline survivability")
                }
            }

            return bundle
        }

        private fun parseRuntimeHandoff(root: JSONObject, now: Instant): ObvoroRuntimeBundle {
            // The embedded JSON goes through the full parse, so every schema and protocol check
            // has passed before any handoff fields are merged.
            val parsed = parse(root.requireRuntimeBundleJson(), now)
            val bundle = if (parsed.isPrivateProfile) {
                // Private profile handoffs may only carry these keys.
                val expectedKeys = setOf(
                    "schema",
                    "runtime_bundle_json",
                    "native_session_binding",
                    "_obvoro_client_connect_started_at_ms",
                )
                // Any key outside the set rejects the whole handoff. Nothing is silently ignored.
                root.keys().asSequence().forEach { key ->
                    if (key !in expectedKeys) {
                        throw RuntimeBundleException("private_profile_handoff_invalid")
                    }
                }
                // optString yields "" for a missing key. A blank binding, or one longer than 128
                // characters, becomes null rather than an error.
                val sessionBinding = root.optString("native_session_binding")
                    .takeIf { !it.isNullOrBlank() && it.length <= 128 }
                parsed.copy(nativeSessionBinding = sessionBinding)
            } else {
                val routing = root.optJSONObject("local_app_rules")
                    ?.toAppRules()
                    ?.let { parsed.copy(routing = parsed.routing.copy(appRules = it)) }
                    ?: parsed
                // Applied after the app rules so that it builds on the already updated routing.
                val withRouting = root.optJSONObject("verified_routing_asset")
                    ?.toVerifiedRoutingAsset()
                    ?.let { routing.withVerifiedRoutingAsset(it) }
                    ?: routing
                val killSwitchMode = when {
                    // If the key is present it must be a string. An absent key leaves the mode
                    // null.
                    root.has("kill_switch") -> root.requireString("kill_switch")
                    else -> null
                }
                if (killSwitchMode != null && killSwitchMode !in setOf("off", "soft", "strict")) {
                    throw RuntimeBundleException("kill_switch_mode_invalid")
                }
                val sessionBinding = root.optString("native_session_binding")
                    .takeIf { !it.isNullOrBlank() && it.length <= 128 }
                withRouting.copy(
                    nativeSessionBinding = sessionBinding,
                    killSwitchMode = killSwitchMode,
                    localSiteRules = parseLocalSiteRules(root),
                )
            }
            return bundle
        }
    }
}
