/*
 * Parses runtime bundle JSON into an immutable ObvoroRuntimeBundle and stops with
 * RuntimeBundleException at the first rule a field breaks. parse reads the text through
 * parseRuntimeBundleObject and branches on the schema: a runtime bundle, a private profile, or a
 * host handoff. It then builds each sub-block with the JSONObject converters and runs cross-field
 * checks on the finished bundle. The converters share small typed readers that check types,
 * trimming, length caps and single-line content, plus predicates for hosts, IP literals and DNS
 * names. A handoff holds a whole bundle as a string and parses it again through parse. It can then
 * attach local app rules, a verified routing asset read from disk and checked by SHA-256, and
 * local site rules, which are logged and dropped rather than failing the parse.
 */
package com.obvoro.client.tunnel.config

import com.obvoro.client.tunnel.TunnelLogger
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Holds the parsed bundle. Fields after the required ones have defaults, so private profiles and
 * handoffs can fill them in later with copy. The derived properties below choose the execution
 * lane from protocol, routing mode, engine and whether privateProfileId is set, and parse depends
 * on them for its dns.filtering check.
 */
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
     * Any bundle routed through the Xray core reports the Reality identity. For example, a private
     * WireGuard profile or an AWG smart-tunnel bundle reports "xray.reality" instead of its own
     * protocol, and every other bundle reports its protocol unchanged.
     */
    val nativeRuntimeIdentity: String
        get() = if (usesXrayRoutingCore) "xray.reality" else protocol

    /**
     * True only for private profiles on the two WireGuard-family protocols. A private xray.reality
     * profile and every non-private bundle give false.
     */
    val requiresPrivatePeerProof: Boolean
        get() = isPrivateProfile && protocol in setOf("wireguard", "amneziawg")

    /**
     * True for a Reality bundle that carries its xray block, or for the AWG smart-tunnel lane. A
     * Reality bundle whose xray block is null gives false.
     */
    val requiresProtectedConnectedProof: Boolean
        get() = (protocol == "xray.reality" && xray != null) || usesAwgRoutingCore

    /**
     * All three conditions must hold: protocol amneziawg, routing mode smart_tunnel, and engine
     * equal to "xray-awg". For example, amneziawg with full_tunnel gives false whatever the engine
     * is.
     */
    val usesAwgRoutingCore: Boolean
        get() = protocol == "amneziawg" && routing.mode == "smart_tunnel" && engine == "xray-awg"

    /**
     * There are three ways into the Xray core: Reality itself, a private WireGuard profile, or the
     * AWG smart-tunnel lane. parse accepts dns.filtering only when this is true.
     */
    val usesXrayRoutingCore: Boolean
        get() = protocol == "xray.reality" || (isPrivateProfile && protocol == "wireguard") || usesAwgRoutingCore

    /**
     * Any non-null profile id marks the bundle as private, including an empty one, because the
     * test is on null only.
     */
    val isPrivateProfile: Boolean
        get() = privateProfileId != null

    /**
     * Throws when the engine field does not fit the lane that protocol and routing choose. Private
     * profiles take their own branch through require, so there they fail with
     * IllegalArgumentException, not RuntimeBundleException.
     */
    internal fun validateExecutionLane() {
        if (isPrivateProfile) {
            // A private profile must use the private schema, carry no engine, and use one of the
            // three listed protocols.
            require(
                schema == "obvoro.private-profile.v1" &&
                    engine == null &&
                    protocol in setOf("wireguard", "amneziawg", "xray.reality"),
            )
            return
        }

        // Outside private profiles, only amneziawg in smart_tunnel mode has an engine lane.
        val awgXrayLane = protocol == "amneziawg" && routing.mode == "smart_tunnel"
        // && binds tighter than ||, so this reads as (lane with the wrong engine) or (no lane with
        // any engine). For example, amneziawg with full_tunnel and a null engine passes, and
        // xray.reality with any non-null engine fails.
        if (awgXrayLane && engine != "xray-awg" || !awgXrayLane && engine != null) {
            throw RuntimeBundleException("engine is unsupported for runtime protocol")
        }
    }

    companion object {
        /**
         * now is passed to the geo asset freshness checks and to nested parsers. Because it
         * defaults to the current instant, the same text can pass or fail depending on when it is
         * parsed, so callers that need repeatable results pass a fixed value.
         */
        fun parse(text: String, now: Instant = Instant.now()): ObvoroRuntimeBundle {
            val root = parseRuntimeBundleObject(text)
            // Private profiles and handoffs return early, so the field checks below apply only to
            // obvoro.runtime.v1 bundles.
            val schema = root.requireString("schema")
            // Any schema other than the three listed fails. A missing or blank schema never
            // reaches this point, because requireString throws first.
            when (schema) {
                "obvoro.runtime.v1" -> Unit
                "obvoro.private-profile.v1" -> return PrivateServerProfile.parse(root, now)
                "obvoro.host-runtime-handoff.v1" -> return parseRuntimeHandoff(root, now)
                else -> throw RuntimeBundleException("Unsupported runtime bundle schema; client update may be required")
            }

            // issued_at and expires_at are kept as raw strings here. They are parsed as instants
            // only when a refresh block is present, in toRefreshPolicy.
            val issuedAt = root.requireString("issued_at")
            val expiresAt = root.requireString("expires_at")
            val protocol = root.requireString("protocol")
            // Raw engine and proxy config blocks are refused before any sub-block is converted, so
            // such a bundle fails even if everything else in it is valid.
            root.rejectUnsupportedRawRuntimeBlocks()

            // Constructor arguments are evaluated left to right, so the first failing block
            // decides the error message. server, dns, routing and policy are required objects. A
            // missing or null transition_policy falls back to the fail-closed default. engine
            // comes only from the execution object, because parseExecution refuses top-level
            // engine or lane keys.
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
                engine = root.parseExecution(),
            )

            // The protocol decides which runtime block must be present and which must be absent,
            // so exactly one of xray and awg survives. Any other protocol fails, but only after
            // the whole bundle has been built, so a malformed sub-block reports its own error
            // before an unknown protocol does.
            when (protocol) {
                "xray.reality" -> {
                    // The lane check runs before the block checks, so a Reality bundle that
                    // carries an engine fails on the engine even if its xray block is also
                    // missing.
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
            // dns.filtering is kept only for bundles that run on the Xray core, and it needs a
            // strict DNS baseline to fall back on.
            bundle.dns.filtering?.let { filtering ->
                if (!bundle.usesXrayRoutingCore) {
                    throw RuntimeBundleException("dns.filtering is unsupported for protocol $protocol")
                }
                // This needs leak guard on, plaintext fallback explicitly false (null fails), a
                // survivability block, and enough baseline groups. Group 0 is not a baseline
                // group, so size - 1 counts the baseline groups. For example, four groups give
                // three baseline groups, which meets a quorum of 3 but not a quorum of 4. The !!
                // cannot throw, because the null test comes earlier in the same && chain.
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

        /**
         * The embedded bundle is parsed with the same now, and handoff-only fields are then
         * applied by copy. The nested text goes back through parse, so it may use any supported
         * schema.
         */
        private fun parseRuntimeHandoff(root: JSONObject, now: Instant): ObvoroRuntimeBundle {
            val parsed = parse(root.requireRuntimeBundleJson(), now)
            // A private profile handoff gains only a session binding. Routing overlays, kill
            // switch and site rules are not read for it.
            val bundle = if (parsed.isPrivateProfile) {
                // Private profile handoffs may only carry these keys.
                val expectedKeys = setOf(
                    "schema",
                    "runtime_bundle_json",
                    "native_session_binding",
                    "_obvoro_client_connect_started_at_ms",
                )
                // Any extra key fails the whole parse. The non-private branch below does not check
                // keys, so unknown keys there are ignored.
                root.keys().asSequence().forEach { key ->
                    if (key !in expectedKeys) {
                        throw RuntimeBundleException("private_profile_handoff_invalid")
                    }
                }
                // org.json's optString gives an empty string for a missing key. A missing, blank
                // or longer-than-128-character binding therefore becomes null instead of failing.
                val sessionBinding = root.optString("native_session_binding")
                    .takeIf { !it.isNullOrBlank() && it.length <= 128 }
                parsed.copy(nativeSessionBinding = sessionBinding)
            } else {
                // When local_app_rules is an object it replaces routing.appRules, and any error in
                // it fails the parse. A missing key or a non-object value leaves the bundle
                // unchanged, because optJSONObject returns null for both.
                val routing = root.optJSONObject("local_app_rules")
                    ?.toAppRules()
                    ?.let { parsed.copy(routing = parsed.routing.copy(appRules = it)) }
                    ?: parsed
                // The verified asset is attached to the bundle that already has the new app rules.
                // withVerifiedRoutingAsset reads and hashes a file on disk, so this step does I/O
                // and can fail on the file's contents.
                val withRouting = root.optJSONObject("verified_routing_asset")
                    ?.toVerifiedRoutingAsset()
                    ?.let { routing.withVerifiedRoutingAsset(it) }
                    ?: routing
                // kill_switch is optional. When present it must be a non-blank safe string and one
                // of the three listed modes, otherwise the parse fails.
                val killSwitchMode = when {
                    root.has("kill_switch") -> root.requireString("kill_switch")
                    else -> null
                }
                if (killSwitchMode != null && killSwitchMode !in setOf("off", "soft", "strict")) {
                    throw RuntimeBundleException("kill_switch_mode_invalid")
                }
                val sessionBinding = root.optString("native_session_binding")
                    .takeIf { !it.isNullOrBlank() && it.length <= 128 }
                // Site rules are parsed last. Their errors are logged and give null, so a bad
                // overlay never rejects the handoff; it only leaves localSiteRules unset.
                withRouting.copy(
                    nativeSessionBinding = sessionBinding,
                    killSwitchMode = killSwitchMode,
                    localSiteRules = root.parseLocalSiteRules(),
                )
            }
            return bundle
        }
    }
}


/**
 * Limits and allowed-value sets shared by the readers and validators below.
 */
private const val DNS_SURVIVABILITY_CONTRACT_ID = "obvoro.dns-survivability.v1"
private const val MAX_APP_RULE_VALIDATION_ERRORS = 32
private const val MAX_AWG_CPS_INSTRUCTION_BYTES = 4096
private const val MAX_AWG_CPS_PACKET_BYTES = 1280
private const val MAX_AWG_CPS_TAG_BYTES = 1000
/**
 * Upper bound for AWG header values, the largest unsigned 32-bit number. requireLongPair and
 * validateAmneziaContract check both ends of a header range against it.
 */
private const val MAX_AWG_HEADER_VALUE = 4_294_967_295L
private const val MAX_AWG_JC_VALUE = 10
private const val MAX_AWG_JUNK_PACKET_SIZE = 1_280
/**
 * Upper bound for the AWG uint16 timing ranges and for the single AWG integer parameters read with
 * requireAwgInt.
 */
private const val MAX_AWG_PARAMETER_VALUE = 65535
private const val MAX_AWG_S123_VALUE = 64
private const val MAX_AWG_S4_VALUE = 32
private const val MAX_AWG_SIGNATURE_LENGTH = 4096
/**
 * Caps each DNS server list in toDns and the awg.dns list.
 */
private const val MAX_DNS_SERVER_COUNT = 16
private const val MAX_REALITY_TRANSPORT_PATH_LENGTH = 256
/**
 * Applied to both the character count and the UTF-8 byte count of the bundle text.
 */
private const val MAX_RUNTIME_BUNDLE_BYTES = 1048576
private const val MAX_RUNTIME_LIST_ENTRIES = 128
private const val MAX_STRING_FIELD_LENGTH = 1024
/**
 * Caps the asset file at 8 MiB, because withVerifiedRoutingAsset reads the whole file into memory.
 */
private const val MAX_VERIFIED_ROUTING_ASSET_BYTES = 8L * 1024 * 1024
private const val MIN_AWG_JUNK_PACKET_SIZE = 1
private const val RUNTIME_HANDOFF_SCHEMA = "obvoro.host-runtime-handoff.v1"
private const val RUNTIME_SCHEMA = "obvoro.runtime.v1"
private val UNSAFE_SINGLE_LINE_CHARS = Regex("")
private val UUID_PATTERN = Regex("")
private val REALITY_PUBLIC_KEY_PATTERN = Regex("")
private val SHORT_ID_PATTERN = Regex("")
private val DNS_LABEL_PATTERN = Regex("")
private val IPV4_PATTERN = Regex("")
private val WIREGUARD_KEY_PATTERN = Regex("")
private val TOKEN_PATTERN = Regex("")
private val SHA256_PATTERN = Regex("")
private val APP_PACKAGE_PATTERN = Regex("")
private val ALLOWED_REALITY_FLOWS = setOf("")
private val ALLOWED_REALITY_FINGERPRINTS = setOf("chrome", "firefox", "safari", "", "android", "edge", "360", "qq", "random", "randomized")
private val ALLOWED_ALPN_VALUES = setOf("", "http/1.1")
private val ALLOWED_XRAY_TRANSPORT_NETWORKS = setOf("", "", "", "")
private val ALLOWED_XHTTP_MODES = setOf("packet-up", "stream-up", "stream-one")
private val XHTTP_PATH_PATTERN = Regex("")
private val ALLOWED_DNS_URI_SCHEMES = setOf("https", "tls", "quic", "")
private val ALLOWED_DNS_RESOLVER_STRATEGIES = setOf("remote_first", "local_first")
private val ALLOWED_ROUTING_MODES = setOf("full_tunnel", "smart_tunnel")
private val ALLOWED_APP_RULE_MODES = setOf("exclude_only", "include_only", "none")
private val ALLOWED_INTERFACE_VISIBILITY = setOf("platform_default", "minimize")
private val ALLOWED_APP_INVENTORY_POLICY = setOf("launcher_picker_only", "disabled")
private val ALLOWED_GEO_ASSET_CHANNELS = setOf("stable", "beta", "")
private val ALLOWED_OBFUSCATION_PROXY_KINDS = setOf("shadowsocks")
/**
 * Keys whose presence alone rejects a bundle in rejectUnsupportedRawRuntimeBlocks, whatever their
 * value.
 */
private val UNSUPPORTED_PROXY_CONFIG_BLOCKS = setOf("http_proxy", "socks_proxy", "proxy", "")
private val UNSUPPORTED_RAW_RUNTIME_BLOCKS = setOf("sing_box", "singbox", "sing-box")
private val GEO_SELECTOR_PATTERN = Regex("")

/**
 * Compares the two lists as multisets: order is ignored but repeats count. For example, [a, b, a]
 * does not match [a, b]. The comparison is case-sensitive.
 */
private fun List<String>.expectSameStrings(expected: List<String>, errorMessage: String) {
    if (sorted() != expected.sorted()) throw RuntimeBundleException(errorMessage)
}

private fun String.isIpLiteral(): Boolean = isIpv4Literal() || isIpv6Literal()

/**
 * The pattern check runs first, and then each segment must parse as an integer from 0 to 255. A
 * segment such as 256 therefore fails even if the pattern lets it through.
 */
private fun String.isIpv4Literal(): Boolean {
    if (!matches(IPV4_PATTERN)) return false
    return split(*charArrayOf()).all { segment ->
        val parsed = segment.toIntOrNull() ?: return@all false
        parsed in 0..255
    }
}

/**
 * Expects 16 bytes and is true only when the first ten bytes are zero, the next two are 0xff, and
 * the embedded IPv4 address is non-public. Each byte is masked with 255 because Kotlin bytes are
 * signed.
 */
private fun ByteArray.isIpv4MappedIpv6WithNonPublicIpv4(): Boolean {
    if (copyOfRange(0, 10).any { it.toInt() != 0 }) return false
    if (this[10].toInt() and 255 != 255 || this[11].toInt() and 255 != 255) return false
    return copyOfRange(12, 16).isNonPublicIpv4Bytes()
}

/**
 * Matches fe80::/10: the first byte is 0xfe and the top two bits of the second byte are 10.
 */
private fun ByteArray.isIpv6LinkLocal(): Boolean = this[0].toInt() and 255 == 254 && this[1].toInt() and 192 == 128

/**
 * Refuses text without a colon, and text with a zone index after a percent sign. The value is
 * accepted only if java.net.URI can parse it as a bracketed host. This checks syntax only and
 * makes no network lookup.
 */
private fun String.isIpv6Literal(): Boolean {
    val value = trim()
    if (!value.contains(':') || value.contains('%')) return false
    return runCatching { URI("corvane://[$value]") }.isSuccess
}

/**
 * Matches only ::1, which is fifteen zero bytes followed by 1.
 */
private fun ByteArray.isIpv6Loopback(): Boolean {
    if (copyOfRange(0, 15).any { it.toInt() != 0 }) return false
    return this[15].toInt() and 255 == 1
}

/**
 * Matches ff00::/8, where the first byte is 0xff.
 */
private fun ByteArray.isIpv6Multicast(): Boolean = this[0].toInt() and 255 == 255

/**
 * Matches fc00::/7. Masking with 254 clears the lowest bit, so a first byte of either fc or fd
 * matches.
 */
private fun ByteArray.isIpv6UniqueLocal(): Boolean = this[0].toInt() and 254 == 252

/**
 * Matches only ::, where all sixteen bytes are zero.
 */
private fun ByteArray.isIpv6Unspecified(): Boolean = all { it.toInt() == 0 }

/**
 * The text must pass the literal checks first, so InetAddress.getByName only ever gets a literal
 * and resolves no name. The byte length then picks the IPv4 or IPv6 rules. A text that is not a
 * literal, or that fails conversion, counts as public here.
 */
private fun String.isNonPublicIpLiteral(): Boolean {
    val value = trim().lowercase()
    if (!value.isIpLiteral()) return false
    val bytes = value.toIpLiteralBytes() ?: return false
    return when (bytes.size) {
        4 -> bytes.isNonPublicIpv4Bytes()
        16 -> bytes.isIpv6Unspecified() || bytes.isIpv6Loopback() || bytes.isIpv6UniqueLocal() || bytes.isIpv6LinkLocal() || bytes.isIpv6Multicast() || bytes.isIpv4MappedIpv6WithNonPublicIpv4()
        else -> false
    }
}

private fun ByteArray.isNonPublicIpv4Bytes(): Boolean {
    val first = this[0].toInt() and 255
    val second = this[1].toInt() and 255
    return first == 0 || first == 10 || first == 127 || first >= 224 || (first == 100 && second in 64..127) || (first == 169 && second == 254) || (first == 172 && second in 16..31) || (first == 192 && second == 168)
}

/**
 * Throws NumberFormatException on a segment that is not a number, so it expects a literal that has
 * already been checked. Values above 127 wrap to negative bytes, and isNonPublicIpv4Bytes masks
 * them back to 0..255.
 */
private fun String.isNonPublicIpv4Literal(): Boolean = split(*charArrayOf()).map { it.toInt().toByte() }.toByteArray().isNonPublicIpv4Bytes()

/**
 * Lowercases the value and drops one trailing dot, then needs 1 to 253 characters and no colon, so
 * IPv6-like text fails. Each part of the split must be 1 to 63 characters, match the label
 * pattern, and not start or end with a hyphen. Unless allowSinglePart is set, the value needs at
 * least two parts.
 */
private fun String.isSafeDnsName(allowSinglePart: Boolean = false): Boolean {
    val value = trim().lowercase().removeSuffix(".")
    if (value.isEmpty() || value.length > 253 || value.contains(':')) return false
    val parts = value.split(*charArrayOf())
    if (!allowSinglePart && parts.size < 2) return false
    return parts.all { label -> label.isNotEmpty() && label.length <= 63 && !label.startsWith("-") && !label.endsWith("-") && label.matches(DNS_LABEL_PATTERN) }
}

/**
 * IP literals pass as they are. Anything else must be an encrypted resolver URI with a hostname.
 */
private fun isSafeDnsServer(value: String): Boolean {
    if (value.isIpLiteral()) return true
    return value.isSafeEncryptedDnsResolver()
}

private fun String.isSafeEncryptedDnsResolver(): Boolean {
    val uri = runCatching { URI(this) }.getOrNull() ?: return false
    val scheme = uri.scheme?.lowercase() ?: return false
    if (scheme !in ALLOWED_DNS_URI_SCHEMES) return false
    val host = uri.host ?: return false
    if (!uri.userInfo.isNullOrEmpty() || host.isEmpty() || uri.rawQuery != null || uri.rawFragment != null) return false
    if (scheme == "https" && (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")) return false
    // Brackets are stripped so that an IPv6 host reaches the literal check and is refused, which
    // keeps every accepted resolver a named host.
    val normalizedHost = if (host.startsWith("[") && host.endsWith("]")) host.removePrefix("[").removeSuffix("]") else host
    return !normalizedHost.isIpLiteral() && normalizedHost.isSafeDnsName()
}

/**
 * Wildcards and underscores are refused before the IP and DNS-name checks, so a value such as
 * *.example.org fails even though its other parts are valid.
 */
private fun String.isSafeHost(): Boolean {
    val value = trim().lowercase()
    return value.isNotEmpty() && !value.contains('*') && !value.contains('_') && (value.isIpLiteral() || value.isSafeDnsName())
}

/**
 * Requires https, a host, no user info and no fragment, and the host must pass isSafeHost. A query
 * string is allowed.
 */
private fun String.isSafeHttpsAssetUrl(): Boolean {
    val uri = runCatching { URI(this) }.getOrNull() ?: return false
    if (uri.scheme?.lowercase() != "https") return false
    val host = uri.host ?: return false
    return uri.userInfo == null && uri.rawFragment == null && host.isSafeHost()
}

private fun String.isSafePublicProxyTargetHost(): Boolean {
    val value = trim().lowercase()
    if (!value.isSafeHost()) return false
    if (!value.isIpLiteral()) return true
    return !value.isNonPublicIpLiteral()
}

/**
 * The length counts UTF-16 characters, not bytes, and any match of the unsafe-character pattern
 * fails.
 */
private fun String.isSafeSingleLine(maxLength: Int): Boolean = length <= maxLength && !contains(UNSAFE_SINGLE_LINE_CHARS)

/**
 * Needs exactly two non-blank parts: an IP literal, and an integer prefix within 0..32 for IPv4 or
 * 0..128 for IPv6. A prefix that does not parse as an integer fails.
 */
private fun String.isValidCidr(): Boolean {
    val parts = split(*charArrayOf())
    if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) return false
    val prefix = parts[1].toIntOrNull() ?: return false
    return when {
        parts[0].isIpv4Literal() -> prefix in 0..32
        parts[0].isIpv6Literal() -> prefix in 0..128
        else -> false
    }
}

/**
 * Returns the input unchanged, or with the full-length prefix appended when no prefix is given;
 * for example, a bare IPv4 address gains /32. It throws IllegalArgumentException so that
 * parseLocalSiteRules can drop the overlay. Whitespace around the address is refused, not trimmed.
 */
internal fun normalizeSiteRuleCidr(value: String): String {
    val parts = value.split(*charArrayOf())
    if (parts.size !in 1..2 || !parts[0].isIpLiteral() || parts[0] != parts[0].trim()) {
        throw IllegalArgumentException("invalid_ip_cidr")
    }
    // Octets with leading zeros are ambiguous (octal on some platforms).
    if (parts[0].isIpv4Literal() && parts[0].split(*charArrayOf()).any { it.length > 1 && it.startsWith("0") }) {
        throw IllegalArgumentException("invalid_ip_cidr")
    }
    val maxPrefix = if (parts[0].isIpv4Literal()) 32 else 128
    if (parts.size == 1) return "$value/$maxPrefix"
    val prefix = parts[1]
    // Only one to three ASCII digits are accepted, so a signed value such as +8 fails even though
    // toIntOrNull would read it. Anything that does not parse becomes -1 and fails the range
    // check. Leading zeros such as 08 still pass.
    val parsedPrefix = if (prefix.matches(Regex("""[0-9]{1,3}"""))) prefix.toIntOrNull() ?: -1 else -1
    if (parsedPrefix !in 0..maxPrefix) {
        throw IllegalArgumentException("invalid_ip_cidr")
    }
    return value
}

/**
 * Fragmenting is allowed only on the tcp transport with a fixed flow value. packets is limited to
 * its two forms, and length and interval must be canonical decimals within their bounds. For
 * example, a length of 0100 fails on the leading zero, 0 fails because the minimum is 1, and 1461
 * is over the maximum.
 */
fun normalizeXrayFragment(packets: String, length: String, interval: String, flow: String, transport: XrayRuntimeTransport): XrayRuntimeFragment {
    if (transport.network != "tcp" || flow != "") {
        throw RuntimeBundleException("xray.fragment is supported only for tcp/raw Reality with xtls-rprx-vision")
    }
    if (packets != "tlshello" && packets != "1-3") throw RuntimeBundleException("xray.fragment.packets must be tlshello or 1-3")
    validateCanonicalDecimalRange(length, "xray.fragment.length", 1, 1_460, 9)
    validateCanonicalDecimalRange(interval, "xray.fragment.interval", 0, 100, 7)
    return XrayRuntimeFragment(packets, length, interval)
}

/**
 * Trims and lowercases the network, then returns a transport that carries only the settings valid
 * for that network. Settings that belong to another network are refused rather than dropped, so a
 * bundle cannot send mixed transport options. An unknown network fails before the branch.
 */
fun normalizeXrayTransport(network: String, mode: String? = null, path: String? = null, serviceName: String? = null, multiMode: Boolean = false): XrayRuntimeTransport {
    val normalizedNetwork = network.trim().lowercase()
    if (normalizedNetwork !in ALLOWED_XRAY_TRANSPORT_NETWORKS) throw RuntimeBundleException("xray.transport.network is unsupported")
    when (normalizedNetwork) {
        "raw", "tcp" -> {
            if (mode != null || path != null || serviceName != null || multiMode) {
                throw RuntimeBundleException("xray.transport tcp/raw must not carry fallback transport settings")
            }
            // raw and tcp are both stored as tcp, so code that reads the transport later sees only
            // one spelling.
            return XrayRuntimeTransport("tcp")
        }
        "grpc" -> {
            // service_name is required for grpc and must match the token pattern. This is the only
            // branch that keeps multiMode.
            val normalizedService = serviceName?.trim() ?: throw RuntimeBundleException("xray.transport.service_name is required for grpc")
            if (!normalizedService.matches(TOKEN_PATTERN)) throw RuntimeBundleException("xray.transport.service_name must be a safe token")
            return XrayRuntimeTransport("", serviceName = normalizedService, multiMode = multiMode)
        }
        "xhttp" -> {
            // A missing mode defaults to packet-up, and any mode outside the three allowed values
            // fails.
            val normalizedMode = (mode ?: "packet-up").trim().lowercase()
            if (normalizedMode !in ALLOWED_XHTTP_MODES) throw RuntimeBundleException("xray.transport.mode is unsupported for xhttp")
            val normalizedPath = path?.trim() ?: throw RuntimeBundleException("xray.transport.path is required for xhttp")
            // On top of the pattern, paths with an empty segment (a double slash) or more than 256
            // characters are refused.
            if (!normalizedPath.matches(XHTTP_PATH_PATTERN) || normalizedPath.contains("//") || normalizedPath.length > 256) throw RuntimeBundleException("xray.transport.path must be a safe absolute path")
            if (serviceName != null || multiMode) throw RuntimeBundleException("xray.transport xhttp must not carry grpc settings")
            return XrayRuntimeTransport("", mode = normalizedMode, path = normalizedPath)
        }
        else -> throw RuntimeBundleException("xray.transport.network is unsupported")
    }
}

/**
 * A missing or blank instruction becomes an empty string rather than null, so the AWG constructor
 * gets a string for every instruction. An explicit JSON null fails because it is not a String, and
 * so does a value that is too long or has unsafe characters.
 */
private fun JSONObject.optionalAwgInstruction(name: String): String {
    if (has(name)) {
        val value = get(name)
        if (value !is String) throw RuntimeBundleException("Expected string for $name, got ${value.javaClass.simpleName}")
        val trimmed = value.trim()
        if (trimmed.isNotEmpty()) {
            if (trimmed.length <= MAX_AWG_CPS_INSTRUCTION_BYTES && !trimmed.contains(UNSAFE_SINGLE_LINE_CHARS)) return trimmed
            throw RuntimeBundleException("" + name + " must not exceed $MAX_AWG_CPS_INSTRUCTION_BYTES safe single-line characters")
        }
    }
    return ""
}

/**
 * A missing key and JSON null both give null. A string such as "true" fails instead of being
 * converted to a boolean.
 */
private fun JSONObject.optionalBoolean(name: String): Boolean? {
    if (!has(name) || isNull(name)) return null
    val value = get(name)
    if (value !is Boolean) throw RuntimeBundleException("Expected boolean for $name, got ${value.javaClass.simpleName}")
    return value
}

/**
 * Any JSON number is accepted here, but toStrictInt refuses fractions and values outside Int. For
 * example, 3.0 gives 3 and 3.5 fails.
 */
private fun JSONObject.optionalInt(name: String): Int? {
    if (!has(name) || isNull(name)) return null
    val value = get(name)
    if (value !is Number) throw RuntimeBundleException("Expected integer for $name, got ${value.javaClass.simpleName}")
    return value.toStrictInt(name)
}

/**
 * Once the key is present it goes through requireString, so a blank value fails here even though
 * the field itself is optional.
 */
private fun JSONObject.optionalNullableString(name: String): String? = if (!has(name) || isNull(name)) null else requireString(name)

/**
 * A present value that is not an object, such as an array or a string, fails rather than being
 * treated as absent.
 */
internal fun JSONObject.optionalObject(name: String): JSONObject? {
    if (!has(name) || isNull(name)) return null
    val value = get(name)
    if (value !is JSONObject) throw RuntimeBundleException("Expected object for $name, got ${value.javaClass.simpleName}")
    return value
}

/**
 * Unlike optionalNullableString, a blank value becomes null instead of failing. Non-blank values
 * are trimmed and capped at 1024 characters.
 */
private fun JSONObject.optionalString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    val value = get(name)
    if (value !is String) throw RuntimeBundleException("Expected string for $name, got ${value.javaClass.simpleName}")
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    if (!trimmed.isSafeSingleLine(1024)) throw RuntimeBundleException("String field $name must be a safe single-line value")
    return trimmed
}

/**
 * A missing key or JSON null gives an empty list. The max cap, 128 by default, is checked on the
 * raw array before any entry is read.
 */
private fun JSONObject.optionalStringArray(name: String, max: Int = 128): List<String> {
    if (!has(name) || isNull(name)) return emptyList()
    val value = get(name)
    if (value !is JSONArray) throw RuntimeBundleException("Expected array for $name, got ${value.javaClass.simpleName}")
    return value.toStringList(name, max)
}

/**
 * A blank value is treated as absent before the token pattern is checked, so it gives null rather
 * than an error.
 */
private fun JSONObject.optionalToken(name: String): String? {
    val value = optionalString(name) ?: return null
    if (!value.matches(TOKEN_PATTERN)) throw RuntimeBundleException("String field $name must be a safe token")
    return value
}

/**
 * fragment may contain only packets, length and interval, and all three are required non-blank
 * strings. Its validity depends on the flow and transport already read.
 */
private fun JSONObject.optionalXrayFragment(flow: String, transport: XrayRuntimeTransport): XrayRuntimeFragment? {
    if (!has("fragment") || isNull("fragment")) return null
    val value = get("fragment")
    if (value !is JSONObject) throw RuntimeBundleException("xray.fragment must be an object")
    if (value.keys().asSequence().any { it !in setOf("packets", "length", "interval") }) throw RuntimeBundleException("xray.fragment contains unsupported fields")
    return normalizeXrayFragment(value.requireString("packets"), value.requireString("length"), value.requireString("interval"), flow, transport)
}

/**
 * A missing transport gives the default XrayRuntimeTransport. A bare string is taken as the
 * network with no other settings, and an object is read field by field.
 */
private fun JSONObject.optionalXrayTransport(): XrayRuntimeTransport {
    if (!has("transport") || isNull("transport")) return XrayRuntimeTransport()
    val value = get("transport")
    if (value is String) return normalizeXrayTransport(value)
    if (value !is JSONObject) throw RuntimeBundleException("xray.transport must be a string or object")
    return normalizeXrayTransport(
        network = value.requireString("network"),
        mode = value.optionalString("mode"),
        path = value.optionalString("path"),
        serviceName = value.optionalString("service_name"),
        multiMode = value.optionalBoolean("multi_mode") ?: false,
    )
}

/**
 * Canonical means digits only: no sign, no whitespace, and no leading zero except the single digit
 * 0. toIntOrNull returns null above Int.MAX_VALUE, which gives the out-of-range error. zeroAllowed
 * refuses 0 for fields whose minimum is 1.
 */
private fun parseCanonicalDecimalBound(value: String, name: String, zeroAllowed: Boolean): Int {
    if (value.isEmpty() || !value.all { it in '0'..'9' }) {
        throw RuntimeBundleException("$name must contain only decimal digits")
    }
    if (value.length > 1 && value.startsWith("0")) {
        throw RuntimeBundleException("$name must not contain leading zeros")
    }
    val parsed = value.toIntOrNull() ?: throw RuntimeBundleException("$name is out of integer range")
    if (!zeroAllowed && parsed == 0) throw RuntimeBundleException("$name must be >= 1")
    return parsed
}

/**
 * Digits only, so the result is never negative. Values over MAX_AWG_CPS_TAG_BYTES, or too large
 * for Int, fail.
 */
private fun parseCpsSize(context: String, value: String): Int {
    if (value.isEmpty() || !value.all(Char::isDigit)) {
        throw RuntimeBundleException("$context random CPS tag size must be a non-negative integer")
    }
    val size = value.toIntOrNull() ?: throw RuntimeBundleException("$context random CPS tag size is invalid")
    if (size < 0 || size > MAX_AWG_CPS_TAG_BYTES) {
        throw RuntimeBundleException("$context random CPS tag size must be <= $MAX_AWG_CPS_TAG_BYTES")
    }
    return size
}

/**
 * The value must start with one of two prefix forms, and its first two characters are then
 * dropped. The rest must be a non-empty, even-length hex string, and each pair of digits counts as
 * one byte. For example, six hex digits count 3 bytes.
 */
private fun parseCpsStaticBytes(context: String, value: String): Int {
    if (!value.startsWith("") && !value.startsWith("")) throw RuntimeBundleException("$context static CPS bytes must start with 0x")
    val hex = value.substring(2)
    if (hex.isEmpty() || hex.length % 2 != 0 || !hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
        throw RuntimeBundleException("$context has invalid static CPS bytes")
    }
    val size = hex.length / 2
    if (size > MAX_AWG_CPS_TAG_BYTES) {
        throw RuntimeBundleException("$context static CPS tag must be <= $MAX_AWG_CPS_TAG_BYTES bytes")
    }
    return size
}

/**
 * Returns how many bytes one tag adds to the packet. One body form has a fixed cost of 4. Any
 * other body must split into exactly two pieces, a kind and an argument: the kind chooses between
 * static bytes and a random size, and an unknown kind fails.
 */
private fun parseCpsTagBytes(context: String, body: String): Int {
    if (body == "") return 4
    val compact = body.split(*charArrayOf())
    if (compact.size != 2) throw RuntimeBundleException("$context contains an unsupported CPS tag")
    return when (compact[0]) {
        "" -> parseCpsStaticBytes(context, compact[1])
        "", "", "" -> parseCpsSize(context, compact[1])
        else -> throw RuntimeBundleException("$context contains unsupported CPS tag")
    }
}

/**
 * Top-level engine or lane keys are refused. When present, the execution object must have exactly
 * the three keys with their fixed values. opt is compared with !=, so a value of the wrong type
 * fails as well. A missing execution object gives null.
 */
internal fun JSONObject.parseExecution(): String? {
    if (has("engine") || has("lane")) throw RuntimeBundleException("engine is unsupported for runtime protocol")
    if (!has("execution")) return null
    val execution = requireObject("execution")
    if (execution.keys().asSequence().toSet() != setOf("contract", "engine", "required_capability") ||
        execution.opt("contract") != "obvoro.runtime-execution.v1" ||
        execution.opt("engine") != "" ||
        execution.opt("required_capability") != "awg_smart_core_v1"
    ) {
        throw RuntimeBundleException("runtime_execution_invalid")
    }
    return ""
}

/**
 * Every failure inside throws IllegalArgumentException with a short code. The catch turns it into
 * a warning and null, so a bad overlay is dropped whole rather than rule by rule. Unknown keys
 * fail, a missing key fails when its cast gives null, the contract and mode must have fixed
 * values, and at most 64 rules are allowed.
 */
internal fun JSONObject.parseLocalSiteRules(): ObvoroLocalSiteRules? {
    if (!has("local_site_rules")) return null
    return try {
        val overlay = opt("local_site_rules") as? JSONObject ?: throw IllegalArgumentException("invalid_object")
        requireSiteRuleKeys(overlay, setOf("contract", "mode", "rules"))
        if (overlay.opt("contract") != "obvoro.local-site-rules.v1") throw IllegalArgumentException("invalid_contract")
        val mode = overlay.opt("mode") as? String
        if (mode != "exceptions" && mode != "only_selected") throw IllegalArgumentException("invalid_mode")
        val ruleArray = overlay.opt("rules") as? JSONArray ?: throw IllegalArgumentException("invalid_rules")
        if (ruleArray.length() > 64) throw IllegalArgumentException("too_many_rules")
        var selectorCount = 0
        val rules = (0 until ruleArray.length()).map { index ->
            val rule = ruleArray.opt(index) as? JSONObject ?: throw IllegalArgumentException("invalid_rule")
            requireSiteRuleKeys(rule, setOf("action", "domain", "domain_suffix", "ip_cidr"))
            val action = rule.opt("action") as? String
            // Only two actions are valid. In only_selected mode every rule must use the action
            // other than direct.
            if (action != "" && action != "direct") throw IllegalArgumentException("invalid_action")
            if (mode == "only_selected" && action != "") throw IllegalArgumentException("only_selected_direct")

            // Selectors of all rules share one budget of 2000 entries.
            fun readSelectors(key: String, transform: (String) -> String): List<String> {
                if (!rule.has(key)) return emptyList()
                val selectors = rule.opt(key) as? JSONArray ?: throw IllegalArgumentException("invalid_selectors")
                // The count grows by the whole array length before the entries are checked. An
                // oversized array therefore fails with too_many_selectors even if its entries are
                // malformed.
                selectorCount += selectors.length()
                if (selectorCount > 2_000) throw IllegalArgumentException("too_many_selectors")
                return (0 until selectors.length()).map { selectorIndex ->
                    val selector = selectors.opt(selectorIndex) as? String ?: throw IllegalArgumentException("invalid_selector_type")
                    transform(selector)
                }
            }

            // Domains and suffixes share one validator and come back unchanged. CIDRs are
            // normalized, so a bare address gains its full-length prefix.
            val domains = readSelectors("domain", ::validateSiteRuleDomain)
            val suffixes = readSelectors("domain_suffix", ::validateSiteRuleDomain)
            val cidrs = readSelectors("ip_cidr", ::normalizeSiteRuleCidr)
            // A rule must select something. If all three keys are missing or empty, the rule fails
            // with empty_rule and takes the whole overlay with it.
            if (domains.isEmpty() && suffixes.isEmpty() && cidrs.isEmpty()) throw IllegalArgumentException("empty_rule")
            ObvoroLocalSiteRule(requireNotNull(action), domains, suffixes, cidrs)
        }
        ObvoroLocalSiteRules(requireNotNull(mode), rules)
    } catch (e: IllegalArgumentException) {
        TunnelLogger.w("LocalSiteRules", "overlay ignored: ${e.message}")
        null
    }
}

/**
 * When formats is present, both the sing-box rule set and the Xray rules are required, and each
 * must match the canonical selectors in body. Only the Xray rules are returned; the sing-box set
 * is only checked.
 */
private fun JSONObject.parseOptionalEngineFormats(body: VerifiedRoutingAssetBody): List<ObvoroXrayRoutingRule> {
    val formats = optionalObject("formats") ?: return emptyList()
    formats.requireObject("sing_box_rule_set").validateSingBoxRuleSet(body)
    return formats.requireObject("xray_routing_rules").parseXrayRoutingRules(body)
}

/**
 * The character count is a cheap first test, and the UTF-8 byte count is the real size bound. NUL
 * is refused before parsing because nextClean returns NUL at end of input, so an embedded NUL
 * could otherwise pass the trailing-content check. Only a JSON object is accepted, and JSON syntax
 * errors become RuntimeBundleException.
 */
fun parseRuntimeBundleObject(value: String): JSONObject {
    if (value.length > MAX_RUNTIME_BUNDLE_BYTES || value.toByteArray(Charsets.UTF_8).size > MAX_RUNTIME_BUNDLE_BYTES) throw RuntimeBundleException("Runtime bundle exceeds maximum size")
    if (value.contains('\u0000')) throw RuntimeBundleException("Invalid runtime bundle JSON")
    return try {
        val tokener = JSONTokener(value)
        val parsed = tokener.nextValue() as? JSONObject ?: throw RuntimeBundleException("Invalid runtime bundle JSON object")
        // Trailing content after the object is rejected.
        if (tokener.nextClean() != '\u0000') throw RuntimeBundleException("Invalid runtime bundle JSON object")
        parsed
    } catch (e: JSONException) { throw RuntimeBundleException("Invalid runtime bundle JSON") }
}

/**
 * Instant.parse expects an ISO-8601 instant. Any exception it throws is wrapped in
 * RuntimeBundleException naming the field.
 */
private fun String.parseRuntimeInstant(name: String): Instant = try { Instant.parse(this) } catch (e: Exception) { throw RuntimeBundleException("Invalid timestamp for $name") }

/**
 * A timestamp with any fractional-second part fails, even when it parses correctly.
 */
private fun String.parseWholeSecondRuntimeInstant(name: String): Instant = parseRuntimeInstant(name).also { if (it.nano != 0) throw RuntimeBundleException("Timestamp for $name must use whole-second precision") }

/**
 * Each rule must be a field rule to the direct outbound, with only the allowed keys and at least
 * one matcher. Matchers from all rules are pooled and compared with the body as multisets.
 * toStringList removes repeats within one rule, but repeats across rules still count.
 */
private fun JSONObject.parseXrayRoutingRules(body: VerifiedRoutingAssetBody): List<ObvoroXrayRoutingRule> {
    if (requirePositiveInt("version") != 1) throw RuntimeBundleException("verified routing asset xray_routing_rules is invalid")
    val rules = requireArray("rules")
    val domains = mutableListOf<String>()
    val ips = mutableListOf<String>()
    val parsed = mutableListOf<ObvoroXrayRoutingRule>()
    for (index in 0 until rules.length()) {
        val rule = rules.opt(index) as? JSONObject
            ?: throw RuntimeBundleException("verified routing asset Xray rules must be direct field rules")
        if (rule.requireString("type") != "field" || rule.requireString("outboundTag") != "direct") {
            throw RuntimeBundleException("verified routing asset Xray rules must be direct field rules")
        }
        if (rule.keys().asSequence().any { it !in setOf("type", "domain", "", "outboundTag") }) {
            throw RuntimeBundleException("verified routing asset Xray rule contains unsupported fields")
        }
        val ruleDomains = rule.optionalStringArray("domain")
        val ruleIps = rule.optionalStringArray("")
        if (ruleDomains.isEmpty() && ruleIps.isEmpty()) {
            throw RuntimeBundleException("verified routing asset Xray rules must include domain or ip matchers")
        }
        domains += ruleDomains
        ips += ruleIps
        parsed += ObvoroXrayRoutingRule(rule.requireString("type"), ruleDomains, ruleIps, rule.requireString("outboundTag"))
    }
    // Exception hosts are expected as full: entries and suffixes as domain: entries with one
    // leading dot removed. For example, the suffix .example.org is expected as domain:example.org.
    val expectedDomains = body.exceptionHosts.map { "full:$it" } + body.domainSuffixes.map { "domain:${it.removePrefix(".")}" }
    domains.expectSameStrings(expectedDomains, "verified routing asset Xray domain rules do not match canonical selectors")
    ips.expectSameStrings(body.ipCidrs, "verified routing asset Xray IP rules do not match canonical IP CIDRs")
    return parsed
}

/**
 * Fails on the first listed key that is present, whatever its value. has is true even for a JSON
 * null, so a null value also fails.
 */
internal fun JSONObject.rejectUnsupportedRawRuntimeBlocks() {
    (UNSUPPORTED_RAW_RUNTIME_BLOCKS + UNSUPPORTED_PROXY_CONFIG_BLOCKS).firstOrNull { has(it) }?.let {
        throw RuntimeBundleException("$it raw config is not a managed Corvane runtime engine")
    }
}

private fun JSONObject.requireArray(name: String): JSONArray {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required array: $name")
    val value = get(name)
    if (value !is JSONArray) throw RuntimeBundleException("Expected array for $name, got ${value.javaClass.simpleName}")
    return value
}

/**
 * Reads a whole number and limits it to 0..65535. Negative values and values above the uint16
 * range fail.
 */
private fun JSONObject.requireAwgInt(name: String): Int = requireInt(name).also { if (it !in 0..MAX_AWG_PARAMETER_VALUE) throw RuntimeBundleException("" + name + " must be 0..$MAX_AWG_PARAMETER_VALUE") }

private fun JSONObject.requireBoolean(name: String): Boolean {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required boolean: $name")
    val value = get(name)
    if (value !is Boolean) throw RuntimeBundleException("Expected boolean for $name, got ${value.javaClass.simpleName}")
    return value
}

/**
 * The URL must equal a single fixed template built from the asset set id and the version, so no
 * other host, path or query is accepted. The rollback URL is built the same way from the rollback
 * version.
 */
private fun JSONObject.requireCanonicalGeoAssetUrl(name: String, assetSetId: String, version: Int): String {
    val value = requireString(name)
    val expected = "https://download.corvane.example/routing/$assetSetId/$version.json"
    if (value != expected) throw RuntimeBundleException("routing.geo_assets.$name must be $expected")
    return value
}

private fun JSONObject.requireExactInt(name: String, expected: Int): Int = requireInt(name).also { if (it != expected) throw RuntimeBundleException("$name must be $expected") }

private fun JSONObject.requireExactString(name: String, expected: String): String = requireString(name).also { if (it != expected) throw RuntimeBundleException("$name must be $expected") }

private fun requireInRange(name: String, value: Int, min: Int, max: Int) {
    if (value !in min..max) throw RuntimeBundleException("$name must be in [$min, $max]")
}

/**
 * A missing key and JSON null are both reported as missing. Fractional and out-of-range numbers
 * are refused by toStrictInt.
 */
private fun JSONObject.requireInt(name: String): Int {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required integer: $name")
    val value = get(name)
    if (value !is Number) throw RuntimeBundleException("Expected integer for $name, got ${value.javaClass.simpleName}")
    return value.toStrictInt(name)
}

private fun JSONObject.requireIntArray(name: String): List<Int> {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required array: $name")
    val value = get(name)
    if (value !is JSONArray) throw RuntimeBundleException("Expected array for $name, got ${value.javaClass.simpleName}")
    return value.toIntList(name)
}

/**
 * Needs exactly two whole numbers, each within 0..MAX_AWG_HEADER_VALUE, with the first not greater
 * than the second. For example, [5, 5] passes, [6, 5] fails as out of order, and [1.5, 2] fails as
 * fractional. A null item fails as non-integer.
 */
private fun JSONObject.requireLongPair(name: String): List<Long> {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required array: $name")
    val value = get(name)
    if (value !is JSONArray) throw RuntimeBundleException("Expected array for $name, got ${value.javaClass.simpleName}")
    if (value.length() != 2) throw RuntimeBundleException("$name must be a two-item integer array")
    return List(2) { index ->
        val item = if (value.isNull(index)) null else value.get(index)
        val number = item as? Number ?: throw RuntimeBundleException("Array $name contains non-integer at index $index")
        number.toStrictLong("$name[$index]").also { if (it !in 0..MAX_AWG_HEADER_VALUE) throw RuntimeBundleException("$name values must be 0..$MAX_AWG_HEADER_VALUE") }
    }.also { if (it[0] > it[1]) throw RuntimeBundleException("$name must contain [min, max]") }
}

internal fun JSONObject.requireObject(name: String): JSONObject {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required object: $name")
    val value = get(name)
    if (value !is JSONObject) throw RuntimeBundleException("Expected object for $name, got ${value.javaClass.simpleName}")
    return value
}

private fun JSONObject.requirePositiveInt(name: String): Int = requireInt(name).also { if (it <= 0) throw RuntimeBundleException("Expected positive integer for $name") }

/**
 * The nested bundle is a JSON string value that must be non-blank and a single line. Its content
 * is parsed only later, when parseRuntimeHandoff passes it back to parse, where the size and
 * syntax checks apply.
 */
internal fun JSONObject.requireRuntimeBundleJson(): String {
    val name = "runtime_bundle_json"
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required string: $name")
    val value = get(name)
    if (value !is String) throw RuntimeBundleException("Expected string for $name, got ${value.javaClass.simpleName}")
    val trimmed = value.trim()
    if (trimmed.isEmpty() || trimmed.contains(UNSAFE_SINGLE_LINE_CHARS)) throw RuntimeBundleException("String field $name must be a safe single-line JSON value")
    return trimmed
}

/**
 * Throws IllegalArgumentException, not RuntimeBundleException, so that parseLocalSiteRules catches
 * it. Only unknown keys fail here; missing keys are caught later by the casts that read them.
 */
private fun requireSiteRuleKeys(obj: JSONObject, allowed: Set<String>) {
    for (key in obj.keys().asSequence()) {
        if (key !in allowed) throw IllegalArgumentException("unknown_field")
    }
}

/**
 * Trims the value, refuses it if empty, caps it at 1024 characters and checks it for unsafe
 * characters. It returns the trimmed value, so surrounding whitespace never reaches the bundle.
 */
internal fun JSONObject.requireString(name: String): String {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required string: $name")
    val value = get(name)
    if (value !is String) throw RuntimeBundleException("Expected string for $name, got ${value.javaClass.simpleName}")
    val trimmed = value.trim()
    if (trimmed.isEmpty()) throw RuntimeBundleException("Empty string for required field: $name")
    if (!trimmed.isSafeSingleLine(1024)) throw RuntimeBundleException("String field $name must be a safe single-line value")
    return trimmed
}

/**
 * An empty string passes, but text made only of whitespace fails. A present value is therefore
 * either empty or has visible content, and the value is returned trimmed.
 */
private fun JSONObject.requireStringAllowEmpty(name: String): String {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required string: $name")
    val value = get(name)
    if (value !is String) throw RuntimeBundleException("Expected string for $name, got ${value.javaClass.simpleName}")
    if (value.isNotEmpty() && value.trim().isEmpty()) throw RuntimeBundleException("Whitespace-only string for required field: $name")
    val trimmed = value.trim()
    if (!trimmed.isSafeSingleLine(1024)) throw RuntimeBundleException("String field $name must be a safe single-line value")
    return trimmed
}

private fun JSONObject.requireStringArray(name: String): List<String> {
    if (!has(name) || isNull(name)) throw RuntimeBundleException("Missing required array: $name")
    val value = get(name)
    if (value !is JSONArray) throw RuntimeBundleException("Expected array for $name, got ${value.javaClass.simpleName}")
    return value.toStringList(name, max = 128)
}

private fun JSONObject.requireToken(name: String): String {
    val value = requireString(name)
    if (!value.matches(TOKEN_PATTERN)) throw RuntimeBundleException("String field $name must be a safe token")
    return value
}

private fun JSONObject.requireTrue(name: String): Boolean = requireBoolean(name).also { if (!it) throw RuntimeBundleException("$name must be true") }

/**
 * mode defaults to none. With none the package list must be empty, and with an active mode it must
 * have at least one entry; every entry must match the package pattern. validation_errors is capped
 * at 32 entries.
 */
internal fun JSONObject.toAppRules(): ObvoroRuntimeAppRules {
    val mode = optionalToken("mode") ?: "none"
    if (mode !in ALLOWED_APP_RULE_MODES) throw RuntimeBundleException("routing.app_rules.mode is unsupported")
    val packages = optionalStringArray("packages")
    if (mode == "none" && packages.isNotEmpty()) throw RuntimeBundleException("routing.app_rules.packages must be empty when mode is none")
    if (mode != "none" && packages.isEmpty()) throw RuntimeBundleException("routing.app_rules.packages must be non-empty when mode is active")
    if (packages.any { !it.matches(APP_PACKAGE_PATTERN) }) throw RuntimeBundleException("routing.app_rules.packages entries must be Android package ids")
    val validationErrors = optionalStringArray("validation_errors", MAX_APP_RULE_VALIDATION_ERRORS)
    return ObvoroRuntimeAppRules(mode, packages, optionalToken("platform_support_level"), optionalToken("rule_source"), validationErrors)
}

/**
 * Unknown keys fail before any value is read. allowLegacyDnsWhenOmitted makes dns optional and is
 * passed on, so validateAmneziaContract also accepts an empty DNS list. The finished runtime is
 * validated as a whole before it is returned.
 */
fun JSONObject.toAwgRuntime(allowLegacyDnsWhenOmitted: Boolean = false): AwgRuntime {
    val allowedKeys = setOf("private_key", "public_key", "preshared_key", "addresses", "dns", "header_protection_key", "random_trailers", "disable_cookies", "content_padding_addition", "rekey_after_time", "rekey_timeout", "reject_after_time", "keepalive_timeout", "max_handshake_attempts", "persistent_keepalive", "", "", "", "", "", "", "", "", "", "jmin", "jmax", "", "", "", "", "")
    keys().asSequence().forEach { if (it !in allowedKeys) throw RuntimeBundleException("Unknown awg field") }
    val privateKey = requireString("private_key")
    val publicKey = requireString("public_key")
    val presharedKey = optionalNullableString("preshared_key")
    val addresses = requireStringArray("addresses")
    val dns = if (allowLegacyDnsWhenOmitted) optionalStringArray("dns") else requireStringArray("dns")
    val h1 = requireLongPair("")
    val h2 = requireLongPair("")
    val h3 = requireLongPair("")
    val h4 = requireLongPair("")
    // The arguments are positional, so their order must match the AwgRuntime constructor. jmin and
    // jmax may be null here, and validateAwgJunkPacketContract checks them against jc afterwards.
    val runtime = AwgRuntime(privateKey, publicKey, presharedKey, addresses, dns, requireString("header_protection_key"), requireBoolean("random_trailers"), requireBoolean("disable_cookies"), requireLongPair("content_padding_addition"), requireLongPair("rekey_after_time"), requireLongPair("rekey_timeout"), requireLongPair("reject_after_time"), requireLongPair("keepalive_timeout"), requireLongPair("max_handshake_attempts"), requireLongPair("persistent_keepalive"), h1, h2, h3, h4, requireAwgInt(""), requireAwgInt(""), requireAwgInt(""), requireAwgInt(""), optionalAwgInstruction(""), optionalAwgInstruction(""), optionalAwgInstruction(""), optionalAwgInstruction(""), optionalAwgInstruction(""), requireAwgInt(""), optionalInt("jmin"), optionalInt("jmax"))
    runtime.validateAmneziaContract(allowLegacyDnsWhenOmitted)
    return runtime
}

/**
 * Each server list is capped at 16 entries and checked with its own rule. servers may be IP
 * literals or named encrypted resolvers, bootstrap_servers must be literals, and secure_servers
 * must be named encrypted resolvers. survivability and filtering are checked against the secure
 * and bootstrap lists read before them.
 */
internal fun JSONObject.toDns(): ObvoroRuntimeDns {
    val servers = optionalStringArray("servers", MAX_DNS_SERVER_COUNT)
    for (server in servers) {
        if (!isSafeDnsServer(server)) throw RuntimeBundleException("dns.servers entries must be IP literals or encrypted resolver URIs with hostnames")
    }
    val bootstrapServers = optionalStringArray("bootstrap_servers", MAX_DNS_SERVER_COUNT)
    for (server in bootstrapServers) {
        if (!server.isIpLiteral()) throw RuntimeBundleException("dns.bootstrap_servers entries must be IP literals")
    }
    val secureServers = optionalStringArray("secure_servers", MAX_DNS_SERVER_COUNT)
    for (server in secureServers) {
        if (!server.isSafeEncryptedDnsResolver()) throw RuntimeBundleException("dns.secure_servers entries must be encrypted resolver URIs with DNS hostnames")
    }
    return ObvoroRuntimeDns(optionalToken("mode"), servers, optionalToken("profile_id"), optionalBoolean("leak_guard"), optionalBoolean("allow_plaintext_fallback"), bootstrapServers, secureServers, optionalObject("survivability")?.toDnsSurvivability(secureServers, bootstrapServers), optionalObject("filtering")?.toDnsFiltering(secureServers))
}

/**
 * Needs 3 to 16 groups in a fixed order: group 0 has its own fixed profile and every later group
 * has profile baseline. Each group has exactly one https resolver with no query, and 1 to 16
 * bootstrap IP literals. A non-object group fails.
 */
private fun JSONObject.toDnsFiltering(secureServers: List<String>): ObvoroDnsFiltering {
    if (requireString("profile") != "" || requireInt("version") != 1 || requireString("fallback") != "baseline") throw RuntimeBundleException("dns.filtering contract is unsupported")
    val groupsJson = requireArray("resolver_groups")
    if (groupsJson.length() !in 3..16) throw RuntimeBundleException("dns.filtering requires ads and independent baseline groups")
    val groups = List(groupsJson.length()) { index ->
        val group = groupsJson.optJSONObject(index) ?: throw RuntimeBundleException("dns.filtering resolver group must be an object")
        val expectedProfile = if (index == 0) "" else "baseline"
        val profile = group.requireString("profile")
        if (profile != expectedProfile) throw RuntimeBundleException("dns.filtering resolver group order is invalid")
        val resolvers = group.requireStringArray("secure_servers")
        val bootstrap = group.requireStringArray("bootstrap_servers")
        if (resolvers.size != 1 || !resolvers.single().isSafeEncryptedDnsResolver() || URI(resolvers.single()).scheme != "https" || URI(resolvers.single()).rawQuery != null || bootstrap.isEmpty() || bootstrap.size > 16 || bootstrap.any { !it.isIpLiteral() }) throw RuntimeBundleException("dns.filtering resolver group requires DoH and bootstrap IPs")
        ObvoroDnsResolverGroup(profile, resolvers, bootstrap)
    }
    val groupResolvers = groups.flatMap { it.secureServers }
    // host is non-null here, because each resolver has already passed isSafeEncryptedDnsResolver,
    // which requires a host.
    val hosts = groupResolvers.map { URI(it).host.lowercase() }
    // Every group needs its own resolver host; baseline groups must reuse the top-level secure servers.
    if (hosts.distinct().size != hosts.size || groups.drop(1).any { it.secureServers.single() !in secureServers }) throw RuntimeBundleException("dns.filtering baseline groups must preserve independent baseline resolvers")
    return ObvoroDnsFiltering(groups)
}

/**
 * Each policy flag has exactly one accepted value, so this block can only confirm the strict
 * posture. The quorum must be at least 2, and both the secure and bootstrap lists must have at
 * least that many entries. For example, a quorum of 3 with two bootstrap servers fails.
 */
private fun JSONObject.toDnsSurvivability(secureServers: List<String>, bootstrapServers: List<String>): ObvoroDnsSurvivability {
    val contractId = requireString("contract_id").also { if (it != DNS_SURVIVABILITY_CONTRACT_ID) throw RuntimeBundleException("dns.survivability.contract_id must be $DNS_SURVIVABILITY_CONTRACT_ID") }
    val strategy = requireString("resolver_strategy").lowercase().also { if (it !in ALLOWED_DNS_RESOLVER_STRATEGIES) throw RuntimeBundleException("dns.survivability.resolver_strategy is unsupported") }
    val encryptedTransportRequired = requireBoolean("encrypted_transport_required").also { if (!it) throw RuntimeBundleException("dns.survivability.encrypted_transport_required must be true") }
    val plaintextFallbackAllowed = requireBoolean("plaintext_fallback_allowed").also { if (it) throw RuntimeBundleException("dns.survivability.plaintext_fallback_allowed must be false") }
    val leakGuardRequired = requireBoolean("leak_guard_required").also { if (!it) throw RuntimeBundleException("dns.survivability.leak_guard_required must be true") }
    val bootstrapIsolated = requireBoolean("bootstrap_isolated").also { if (!it) throw RuntimeBundleException("dns.survivability.bootstrap_isolated must be true") }
    val consistencyProbeRequired = requireBoolean("consistency_probe_required").also { if (!it) throw RuntimeBundleException("dns.survivability.consistency_probe_required must be true") }
    val pollutionNegativeControlRequired = requireBoolean("pollution_negative_control_required").also { if (!it) throw RuntimeBundleException("dns.survivability.pollution_negative_control_required must be true") }
    val minResolverQuorum = requireInt("min_resolver_quorum").also { if (it < 2) throw RuntimeBundleException("dns.survivability.min_resolver_quorum must be >= 2") }
    if (secureServers.size < minResolverQuorum) throw RuntimeBundleException("dns.secure_servers count must satisfy dns.survivability.min_resolver_quorum")
    if (bootstrapServers.size < minResolverQuorum) throw RuntimeBundleException("dns.bootstrap_servers count must satisfy dns.survivability.min_resolver_quorum")
    val probeTargets = requireObject("probe_targets").toDnsSurvivabilityProbeTargets(minResolverQuorum)
    // Probe URLs are matched case-insensitively after trimming, and each must appear in
    // dns.secure_servers.
    val secureServerSet = secureServers.map { it.trim().lowercase() }.toSet()
    for (url in probeTargets.encryptedResolverUrls) {
        if (url.trim().lowercase() !in secureServerSet) throw RuntimeBundleException("dns.survivability.probe_targets.encrypted_resolver_urls must be present in dns.secure_servers")
    }
    return ObvoroDnsSurvivability(contractId, strategy, encryptedTransportRequired, plaintextFallbackAllowed, leakGuardRequired, bootstrapIsolated, consistencyProbeRequired, pollutionNegativeControlRequired, minResolverQuorum, probeTargets)
}

/**
 * public_ip and consistency_domains each need at least two names that pass isSafeDnsName without
 * single-part names. encrypted_resolver_urls needs at least as many entries as the quorum, each a
 * named encrypted resolver.
 */
private fun JSONObject.toDnsSurvivabilityProbeTargets(minResolverQuorum: Int): ObvoroDnsSurvivabilityProbeTargets {
    val publicIp = requireStringArray("public_ip").also { values ->
        if (values.size < 2 || values.any { !it.isSafeDnsName(allowSinglePart = false) }) throw RuntimeBundleException("dns.survivability.probe_targets.public_ip requires safe hostnames")
    }
    val consistencyDomains = requireStringArray("consistency_domains").also { values ->
        if (values.size < 2 || values.any { !it.isSafeDnsName(allowSinglePart = false) }) throw RuntimeBundleException("dns.survivability.probe_targets.consistency_domains requires safe domains")
    }
    val encryptedResolverUrls = requireStringArray("encrypted_resolver_urls").also { values ->
        if (values.size < minResolverQuorum) throw RuntimeBundleException("dns.survivability.probe_targets.encrypted_resolver_urls must satisfy min_resolver_quorum")
        if (values.any { !it.isSafeEncryptedDnsResolver() }) throw RuntimeBundleException("dns.survivability.probe_targets.encrypted_resolver_urls entries must be encrypted resolver URIs with DNS hostnames")
    }
    return ObvoroDnsSurvivabilityProbeTargets(publicIp, consistencyDomains, encryptedResolverUrls)
}

/**
 * The current and rollback assets share max_age_sec. Each must be published no later than now, not
 * yet expired, and must expire exactly max_age_sec after publication, all to whole seconds. Both
 * digests are lowercased before the pattern check.
 */
private fun JSONObject.toGeoAssets(nowInstant: Instant): ObvoroRuntimeGeoAssets {
    val assetSetId = requireToken("asset_set_id")
    val version = requirePositiveInt("version")
    val sha256 = requireString("sha256").lowercase().also { if (!it.matches(SHA256_PATTERN)) throw RuntimeBundleException("routing.geo_assets.sha256 must be a SHA-256 hex digest") }
    val downloadUrl = requireCanonicalGeoAssetUrl("download_url", assetSetId, version)
    // rollback_version must be strictly older. For example, version 7 with rollback 7 fails and
    // rollback 6 passes.
    val rollbackVersion = requirePositiveInt("rollback_version").also { if (it >= version) throw RuntimeBundleException("routing.geo_assets.rollback_version must be older than version") }
    val rollbackSha256 = requireString("rollback_sha256").lowercase().also { if (!it.matches(SHA256_PATTERN)) throw RuntimeBundleException("routing.geo_assets.rollback_sha256 must be a SHA-256 hex digest") }
    val rollbackDownloadUrl = requireCanonicalGeoAssetUrl("rollback_download_url", assetSetId, rollbackVersion)
    val publishedAt = requireString("published_at")
    val publishedInstant = publishedAt.parseWholeSecondRuntimeInstant("routing.geo_assets.published_at")
    val expiresAt = requireString("expires_at")
    val expiresInstant = expiresAt.parseWholeSecondRuntimeInstant("routing.geo_assets.expires_at")
    val maxAgeSec = requirePositiveInt("max_age_sec")
    val rollbackPublishedAt = requireString("rollback_published_at")
    val rollbackPublishedInstant = rollbackPublishedAt.parseWholeSecondRuntimeInstant("routing.geo_assets.rollback_published_at")
    val rollbackExpiresAt = requireString("rollback_expires_at")
    val rollbackExpiresInstant = rollbackExpiresAt.parseWholeSecondRuntimeInstant("routing.geo_assets.rollback_expires_at")
    validateGeoAssetFreshness(publishedInstant, expiresInstant, maxAgeSec, nowInstant, "routing.geo_assets.published_at", "routing.geo_assets.expires_at")
    validateGeoAssetFreshness(rollbackPublishedInstant, rollbackExpiresInstant, maxAgeSec, nowInstant, "routing.geo_assets.rollback_published_at", "routing.geo_assets.rollback_expires_at")
    val updateChannel = requireToken("update_channel").also { if (it !in ALLOWED_GEO_ASSET_CHANNELS) throw RuntimeBundleException("routing.geo_assets.update_channel is unsupported") }
    return ObvoroRuntimeGeoAssets(assetSetId, version, sha256, downloadUrl, rollbackDownloadUrl, rollbackVersion, rollbackSha256, publishedAt, expiresAt, maxAgeSec, rollbackPublishedAt, rollbackExpiresAt, updateChannel)
}

/**
 * Never fails the bundle: a wrong contract, a bad file entry, a bad selector or a wrong set of
 * file names all give null. The RuntimeBundleException and JSONException raised inside are caught
 * and also give null.
 */
private fun JSONObject.toGeoRuleSetsOrNull(): ObvoroGeoRuleSets? {
    fun selectors(namespace: String): List<String> {
        val values = optionalStringArray(namespace)
        for (selector in values) {
            if (!selector.matches(GEO_SELECTOR_PATTERN)) throw RuntimeBundleException("routing.geo_rule_sets.$namespace entries are invalid")
        }
        return values
    }

    try {
        if (requireString("contract") == "obvoro.geo-rule-sets.v1") {
            val array = requireArray("files")
            // getJSONObject throws JSONException for an entry that is not an object, and the catch
            // below turns that into null.
            val files = (0 until array.length()).map { index ->
                val file = array.getJSONObject(index)
                val kind = file.requireString("kind")
                val fileName = if (kind == "") "" else if (kind == "xray_geosite") "geosite.dat" else throw RuntimeBundleException("routing.geo_rule_sets.files kind is unsupported")
                val sha256 = file.requireString("sha256").lowercase()
                if (!sha256.matches(SHA256_PATTERN)) throw RuntimeBundleException("routing.geo_rule_sets.files sha256 is invalid")
                ObvoroGeoRuleSetFile(fileName, sha256)
            }
            val sets = ObvoroGeoRuleSets(files, selectors("proxy_geosite"), selectors("direct_geosite"), selectors(""))
            // Both rule files must be present exactly once by name.
            return if (sets.files.map { it.fileName }.toSet() == setOf("", "geosite.dat")) sets else null
        }
    } catch (e: RuntimeBundleException) {
    } catch (e: JSONException) {
    }
    return null
}

private fun JSONArray.toIntList(name: String): List<Int> {
    return List(length()) { index ->
        val value = if (isNull(index)) null else get(index)
        if (value !is Number) throw RuntimeBundleException("Array $name contains non-integer at index $index: ${value?.javaClass?.simpleName ?: "null"}")
        value.toStrictInt("$name[$index]")
    }
}

/**
 * Brackets are stripped so bracketed IPv6 text converts. Any failure gives null instead of
 * throwing.
 */
private fun String.toIpLiteralBytes(): ByteArray? {
    val trimmed = this
        .trim()
        .removePrefix("[")
        .removeSuffix("]")
    return runCatching { InetAddress.getByName(trimmed).address }.getOrNull()
}

/**
 * Every flag is optional and stays null when absent, so later checks can tell an unset flag from
 * an explicit false. The two token fields must come from their allowed sets.
 */
private fun JSONObject.toLeakDefense(): ObvoroRuntimeLeakDefense {
    val interfaceVisibility = optionalToken("interface_visibility")
    if (interfaceVisibility != null && interfaceVisibility !in ALLOWED_INTERFACE_VISIBILITY) throw RuntimeBundleException("policy.leak_defense.interface_visibility is unsupported")
    val appInventoryPolicy = optionalToken("app_inventory_policy")
    if (appInventoryPolicy != null && appInventoryPolicy !in ALLOWED_APP_INVENTORY_POLICY) throw RuntimeBundleException("policy.leak_defense.app_inventory_policy is unsupported")
    return ObvoroRuntimeLeakDefense(
        strictDns = optionalBoolean("strict_dns"),
        allowPlaintextDnsFallback = optionalBoolean("allow_plaintext_dns_fallback"),
        normalizeMtu = optionalBoolean("normalize_mtu"),
        blockLocalProxyExposure = optionalBoolean("block_local_proxy_exposure"),
        interfaceVisibility = interfaceVisibility,
        appInventoryPolicy = appInventoryPolicy,
        platformVpnPermissionDisclosure = optionalBoolean("platform_vpn_permission_disclosure"),
        routeAssetFreshnessGate = optionalBoolean("route_asset_freshness_gate"),
        blockStunOutsideTunnel = optionalBoolean("block_stun_outside_tunnel"),
        browserWebrtcLeakDisclosure = optionalBoolean("browser_webrtc_leak_disclosure"),
        failClosedOnUnprovenSplitTunnel = optionalBoolean("fail_closed_on_unproven_split_tunnel"),
    )
}

/**
 * Raw process configuration keys fail outright. remote_host, when given, must be a public DNS name
 * or public IP literal, remote_port must be 1 to 65535, and enabled is required.
 */
internal fun JSONObject.toObfuscationProxyRuntime(): ObvoroObfuscationProxyRuntime {
    val kind = requireToken("kind").lowercase()
    if (kind !in ALLOWED_OBFUSCATION_PROXY_KINDS) throw RuntimeBundleException("obfuscation_proxy.kind is unsupported")
    if (has("command_line_params") || has("raw_config")) throw RuntimeBundleException("obfuscation_proxy raw process config is not a managed runtime")
    val remoteHost = optionalString("remote_host")?.also { if (!it.isSafePublicProxyTargetHost()) throw RuntimeBundleException("obfuscation_proxy.remote_host must be a public DNS name or public IP literal") }
    val remotePort = optionalInt("remote_port")?.also { if (it !in 1..65535) throw RuntimeBundleException("obfuscation_proxy.remote_port must be between 1 and 65535") }
    val method = optionalToken("method")
    return ObvoroObfuscationProxyRuntime(requireBoolean("enabled"), kind, remoteHost, remotePort, method)
}

/**
 * The MTU must be within 576..9000. The timeout and keepalive are optional but range-checked when
 * given. A missing leak_defense block gives ObvoroRuntimeLeakDefense(), whose flags the later
 * checks read.
 */
internal fun JSONObject.toPolicy(): ObvoroRuntimePolicy {
    val mtu = requireInt("").also { if (it !in 576..9000) throw RuntimeBundleException("policy.mtu must be between 576 and 9000") }
    val connectTimeout = optionalInt("connect_timeout_ms")?.also { if (it !in 1000..120000) throw RuntimeBundleException("policy.connect_timeout_ms must be between 1000 and 120000") }
    val keepalive = optionalInt("persistent_keepalive")?.also { if (it !in 0..300) throw RuntimeBundleException("policy.persistent_keepalive must be between 0 and 300") }
    return ObvoroRuntimePolicy(
        killSwitch = requireBoolean("kill_switch"),
        mtu = mtu,
        connectTimeoutMs = connectTimeout,
        persistentKeepalive = keepalive,
        leakDefense = optionalObject("leak_defense")?.toLeakDefense() ?: ObvoroRuntimeLeakDefense(),
    )
}

/**
 * recommended_after must fall in [issued_at, stale_after), and stale_after must equal expires_at
 * as an instant. For example, with issued_at at hour 0 and expires_at at hour 6, a recommendation
 * at hour 3 passes and one at hour 6 fails because it is not before stale. Both intervals must be
 * positive.
 */
internal fun JSONObject.toRefreshPolicy(issuedAt: String, expiresAt: String): ObvoroRuntimeRefresh {
    val strategy = requireString("strategy").also { if (it != "safe_boundary") throw RuntimeBundleException("refresh.strategy is unsupported") }
    val recommendedAfter = requireString("recommended_after")
    val staleAfter = requireString("stale_after")
    val recommendedIntervalSec = requirePositiveInt("recommended_interval_sec")
    val retryAfterSec = requirePositiveInt("retry_after_sec")
    val issued = issuedAt.parseRuntimeInstant("issued_at")
    val expires = expiresAt.parseRuntimeInstant("expires_at")
    val recommended = recommendedAfter.parseRuntimeInstant("refresh.recommended_after")
    val stale = staleAfter.parseRuntimeInstant("refresh.stale_after")
    if (recommended.isBefore(issued) || !recommended.isBefore(stale)) throw RuntimeBundleException("refresh.recommended_after must be inside the bundle validity window")
    if (stale != expires) throw RuntimeBundleException("refresh.stale_after must match expires_at")
    return ObvoroRuntimeRefresh(strategy, recommendedAfter, recommendedIntervalSec, retryAfterSec, staleAfter)
}

/**
 * mode and allow_lan are required. Every list is optional and checked entry by entry; suffixes may
 * start with a dot and may be single-part. ipv6 defaults to false when absent, while
 * domestic_bypass_default stays null. Geo assets are checked for freshness against nowInstant, and
 * a bad geo_rule_sets block becomes null instead of failing.
 */
internal fun JSONObject.toRouting(nowInstant: Instant): ObvoroRuntimeRouting {
    val mode = requireToken("mode").also { if (it !in ALLOWED_ROUTING_MODES) throw RuntimeBundleException("routing.mode is unsupported") }
    val allowedIps = optionalStringArray("allowed_ips").also { values -> if (values.any { !it.isValidCidr() }) throw RuntimeBundleException("routing.allowed_ips entries must be IPv4/IPv6 CIDR ranges") }
    val suffixes = optionalStringArray("domestic_domain_suffixes").also { values -> if (values.any { !it.removePrefix(".").isSafeDnsName(allowSinglePart = true) }) throw RuntimeBundleException("routing.domestic_domain_suffixes entries must be safe DNS suffixes") }
    val hosts = optionalStringArray("domestic_exception_hosts").also { values -> if (values.any { !it.isSafeHost() }) throw RuntimeBundleException("routing.domestic_exception_hosts entries must be safe hosts") }
    val ipCidrs = optionalStringArray("domestic_ip_cidrs").also { if (it.any { value -> !value.isValidCidr() }) throw RuntimeBundleException("routing.domestic_ip_cidrs entries must be IPv4/IPv6 CIDR ranges") }
    return ObvoroRuntimeRouting(mode, requireBoolean("allow_lan"), optionalToken("dns_mode"), allowedIps, optionalBoolean("ipv6") ?: false, optionalBoolean("domestic_bypass_default"), suffixes, hosts, ipCidrs, territory = optionalToken("territory"), routingProfileId = optionalToken("routing_profile_id"), routingProfileVersion = optionalInt("routing_profile_version"), routingSupportLevel = optionalToken("routing_support_level"), unavailableReason = optionalToken("unavailable_reason"), geoAssets = optionalObject("geo_assets")?.toGeoAssets(nowInstant), appRules = optionalObject("app_rules")?.toAppRules(), geoRuleSets = optionalObject("geo_rule_sets")?.toGeoRuleSetsOrNull())
}

/**
 * host must be a safe name or IP literal, every bootstrap_ips entry must be an IP literal, port
 * must be 1..65535, and server_id must be a token. display_name is only required to be a safe
 * single line.
 */
internal fun JSONObject.toServer(): ObvoroRuntimeServer {
    val host = requireString("host")
    if (!host.isSafeHost()) throw RuntimeBundleException("server.host must be a safe DNS name or IP literal")
    val bootstrapIps = optionalStringArray("bootstrap_ips").also { if (it.any { item -> !item.isIpLiteral() }) throw RuntimeBundleException("server.bootstrap_ips entries must be IP literals") }
    val port = requireInt("port").also { if (it !in 1..65535) throw RuntimeBundleException("server.port must be between 1 and 65535") }
    return ObvoroRuntimeServer(requireToken("server_id"), requireString("display_name"), host, bootstrapIps, port)
}

/**
 * Checks the Int range after toStrictLong has refused fractions. For example, 2147483648 fails and
 * 2147483647 passes.
 */
private fun Number.toStrictInt(name: String): Int {
    val number = toStrictLong(name)
    if (number !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) throw RuntimeBundleException("Expected integer for $name, got out-of-range number: $this")
    return number.toInt()
}

/**
 * Goes through Double, so the bounds are about ±9.22e18. A value counts as whole only if
 * converting the Long back to Double gives the same number. For example, 2.5 fails and 1e3 passes
 * as 1000.
 */
private fun Number.toStrictLong(name: String): Long {
    val doubleValue = toDouble()
    if (doubleValue < -9.223372036854776E18 || doubleValue > 9.223372036854776E18) throw RuntimeBundleException("Expected integer for $name, got out-of-range number: $this")
    val longValue = toLong()
    if (doubleValue != longValue.toDouble()) throw RuntimeBundleException("Expected integer for $name, got fractional number: $this")
    return longValue
}

/**
 * Entries are trimmed and must be non-empty safe single lines. The cap is checked on the raw array
 * length, before repeats are removed. For example, [A, a, b] returns [A, b].
 */
private fun JSONArray.toStringList(name: String, max: Int = 128): List<String> {
    if (length() > max) throw RuntimeBundleException("Array $name must not exceed $max entries")
    // Duplicates are dropped case-insensitively, keeping the first spelling.
    val seen = linkedSetOf<String>()
    return List(length()) { index ->
        val value = if (isNull(index)) null else get(index)
        if (value !is String) throw RuntimeBundleException("Array $name contains non-string at index $index: ${value?.javaClass?.simpleName ?: "null"}")
        val trimmed = value.trim()
        if (trimmed.isEmpty()) throw RuntimeBundleException("Array $name contains an empty string at index $index")
        if (!trimmed.isSafeSingleLine(1024)) throw RuntimeBundleException("Array $name contains an unsafe string at index $index")
        trimmed
    }.filter { seen.add(it.lowercase()) }
}

/**
 * The schema and version must match exactly, and all six flags must be present and true. The
 * result is therefore always the same fail-closed posture, and any false flag fails the bundle.
 */
internal fun JSONObject.toTransitionPolicy(): ObvoroRuntimeTransitionPolicy {
    requireExactString("schema", "obvoro.network-transition.v1")
    requireExactInt("version", 1)
    return ObvoroRuntimeTransitionPolicy(requireTrue("fail_closed_imports"), requireTrue("ignore_stale_session_events"), requireTrue("reconnect_on_link_change"), requireTrue("reconnect_on_initial_network"), requireTrue("reconnect_on_wifi_ap_change"), requireTrue("stop_on_captive_portal"))
}

/**
 * Reads only the descriptor fields and lowercases the digest. The file itself is opened and
 * checked later by withVerifiedRoutingAsset.
 */
internal fun JSONObject.toVerifiedRoutingAsset(): VerifiedRoutingAsset {
    val sha256 = requireString("sha256").lowercase()
    if (!sha256.matches(SHA256_PATTERN)) throw RuntimeBundleException("verified_routing_asset.sha256 must be a SHA-256 hex digest")
    return VerifiedRoutingAsset(requireToken("asset_set_id"), requirePositiveInt("version"), sha256, requireString("file_path"), optionalToken("source"), optionalString("published_at"), optionalToken("update_channel"), optionalString("cached_at"), optionalString("prepared_at"))
}

/**
 * The three selector lists are optional and read with the default 128-entry cap. Emptiness and
 * entry validity are checked by withVerifiedRoutingAsset.
 */
private fun JSONObject.toVerifiedRoutingAssetBody(): VerifiedRoutingAssetBody = VerifiedRoutingAssetBody(requireToken("profile_id"), requirePositiveInt("version"), requireToken("mode"), optionalStringArray("domain_suffixes"), optionalStringArray("exception_hosts"), optionalStringArray("ip_cidrs"))

/**
 * The transport is read before flow because the flow rule depends on the network, and fragment is
 * read last because it depends on both. server_name must be a multi-part DNS name and never an IP
 * literal. short_id must match its pattern and have even length. alpn values are lowercased,
 * checked against the allowed set and deduplicated.
 */
fun JSONObject.toXrayRuntime(): XrayRuntime {
    val uuid = requireString("uuid").lowercase().also { if (it.matches(UUID_PATTERN)) it else throw RuntimeBundleException("xray.uuid must be a UUID string") }
    val transport = optionalXrayTransport()
    val flow = requireStringAllowEmpty("flow").also { validateXrayFlow(it, transport) }
    val security = requireString("security").also { if (it != "reality") throw RuntimeBundleException("xray.security must be reality") }
    val serverName = requireString("server_name").lowercase().also {
        if (!it.isSafeDnsName() || it.isIpLiteral()) throw RuntimeBundleException("xray.server_name must be a safe DNS name")
    }
    val publicKey = requireString("public_key").also { if (!it.matches(REALITY_PUBLIC_KEY_PATTERN)) throw RuntimeBundleException("xray.public_key must be a 43-character base64url X25519 public key") }
    val shortId = requireStringAllowEmpty("short_id").lowercase().also { if (!it.matches(SHORT_ID_PATTERN) || it.length % 2 != 0) throw RuntimeBundleException("xray.short_id must be empty or even-length hex") }
    val fingerprint = requireString("fingerprint").lowercase().also { if (it !in ALLOWED_REALITY_FINGERPRINTS) throw RuntimeBundleException("xray.fingerprint is unsupported") }
    val alpn = optionalStringArray("alpn", max = 8).map(String::lowercase).also { if (it.any { value -> value !in ALLOWED_ALPN_VALUES }) throw RuntimeBundleException("xray.alpn contains unsupported value") }.distinct()
    val spiderX = optionalString("spider_x").also { if (it != null && (!it.startsWith("/") || it.length > 256)) throw RuntimeBundleException("xray.spider_x must be a safe path") }
    val fragment = optionalXrayFragment(flow, transport)
    return XrayRuntime(uuid, flow, security, serverName, publicKey, shortId, fingerprint, alpn, spiderX, transport, fragment)
}

/**
 * Each key must match the key pattern and convert to hex, and the header protection key may not
 * convert to all zeros. addresses must be CIDRs and dns must be IP literals, with an empty DNS
 * list allowed only when allowEmptyDns is set. The timing values are [min, max] pairs within
 * uint16.
 */
fun AwgRuntime.validateAmneziaContract(allowEmptyDns: Boolean = false) {
    listOf("private_key" to privateKey, "public_key" to publicKey, "preshared_key" to presharedKey, "header_protection_key" to headerProtectionKey).forEach { (name, key) ->
        if (key != null && !key.matches(WIREGUARD_KEY_PATTERN)) throw RuntimeBundleException("" + name + " must be a 32-byte base64 key")
        if (key != null) AwgConfigMapperKt.toHexKey(key, "" + name)
    }
    if (AwgConfigMapperKt.toHexKey(headerProtectionKey, "awg.header_protection_key").all { it == '0' }) throw RuntimeBundleException("awg.header_protection_key must not be all-zero")
    if (addresses.isEmpty() || addresses.any { !it.isValidCidr() }) throw RuntimeBundleException("awg.addresses must contain IPv4/IPv6 CIDR ranges")
    if ((!allowEmptyDns && dns.isEmpty()) || dns.size > MAX_DNS_SERVER_COUNT || dns.any { !it.isIpLiteral() }) throw RuntimeBundleException("awg.dns must contain IP literals")
    listOf("content_padding_addition" to contentPaddingAddition, "rekey_after_time" to rekeyAfterTime, "rekey_timeout" to rekeyTimeout, "reject_after_time" to rejectAfterTime, "keepalive_timeout" to keepaliveTimeout, "max_handshake_attempts" to maxHandshakeAttempts, "persistent_keepalive" to persistentKeepalive).forEach { (name, range) ->
        // Only content padding may start at zero.
        val minimum = if (name == "content_padding_addition") 0L else 1L
        if (range.size != 2 || range[0] < minimum || range[1] < range[0] || range[1] > MAX_AWG_PARAMETER_VALUE.toLong()) throw RuntimeBundleException("" + name + " must be a uint16 [min, max] range with min >= " + minimum)
    }
    // For example, rekey_after_time [100, 120] with reject_after_time [120, 180] fails, because
    // 120 is not below 120.
    if (rekeyAfterTime[1] >= rejectAfterTime[0]) throw RuntimeBundleException("awg.rekey_after_time.max must be below awg.reject_after_time.min")
    val headerRanges = mapOf("" to h1, "" to h2, "" to h3, "" to h4).map { (name, value) ->
        if (value.size != 2) throw RuntimeBundleException("" + name + " must contain exactly two header integers")
        val minimum = value[0]
        val maximum = value[1]
        if (minimum < 0L || maximum < minimum || maximum > MAX_AWG_HEADER_VALUE) throw RuntimeBundleException("" + name + " must be a uint32 [min, max] range")
        Triple(name, minimum, maximum)
    }
    // Header ranges must not overlap pairwise.
    for (index in headerRanges.indices) {
        for (other in index + 1 until headerRanges.size) {
            val first = headerRanges[index]
            val second = headerRanges[other]
            // Two ranges [a, b] and [c, d] overlap when a <= d and c <= b. For example, [1, 10]
            // and [10, 20] overlap at 10, while [1, 9] and [10, 20] do not. Every pair is compared
            // once.
            if (first.second <= second.third && second.second <= first.third) throw RuntimeBundleException("" + first.first + " overlaps awg." + second.first)
        }
    }
    // The size parameters have a floor of 12. Three of them share one upper bound and the fourth
    // has a lower one. The count parameter may be 0 to 10.
    requireInRange("", s1, 12, MAX_AWG_S123_VALUE)
    requireInRange("", s2, 12, MAX_AWG_S123_VALUE)
    requireInRange("", s3, 12, MAX_AWG_S123_VALUE)
    requireInRange("", s4, 12, MAX_AWG_S4_VALUE)
    requireInRange("", jc, 0, MAX_AWG_JC_VALUE)
    validateAwgJunkPacketContract()
    listOf("" to i1, "" to i2, "" to i3, "" to i4, "" to i5).forEach { (name, value) -> validateCpsInstruction("" + name, value) }
}

/**
 * jmin and jmax may be omitted only while jc is 0. When given, each must be within 1..1280, and
 * jmin may not exceed jmax. For example, jc 3 without jmin fails.
 */
private fun AwgRuntime.validateAwgJunkPacketContract() {
    if (jc > 0 && (jmin == null || jmax == null)) {
        throw RuntimeBundleException("awg.jmin and awg.jmax are required when awg.jc > 0")
    }
    jmin?.let { requireInRange("", it, MIN_AWG_JUNK_PACKET_SIZE, MAX_AWG_JUNK_PACKET_SIZE) }
    jmax?.let { requireInRange("", it, MIN_AWG_JUNK_PACKET_SIZE, MAX_AWG_JUNK_PACKET_SIZE) }
    if (jmin != null && jmax != null && jmin > jmax) throw RuntimeBundleException("awg.jmin must be <= awg.jmax")
}

/**
 * maxLength bounds the raw text before any parsing. Zero is accepted as a bound only when min is
 * 0, so an interval of 0 passes while a length of 0 fails.
 */
private fun validateCanonicalDecimalRange(value: String, name: String, min: Int, max: Int, maxLength: Int) {
    if (value.isEmpty() || value.length > maxLength) throw RuntimeBundleException("$name is out of bounds")
    val parts = value.split(*charArrayOf())
    if (parts.size !in 1..2) throw RuntimeBundleException("$name must be a canonical integer or range")
    val lower = parseCanonicalDecimalBound(parts[0], name, min == 0)
    val upper = if (parts.size == 2) parseCanonicalDecimalBound(parts[1], name, min == 0) else lower
    if (lower < min || upper < lower || upper > max) throw RuntimeBundleException("$name must be within $min..$max")
}

/**
 * An instruction must be a run of tags with nothing between them. Each tag's byte cost is added to
 * a running total, and parsing stops at the first tag that takes it past 1280. Control characters
 * fail before parsing. Each tag body is trimmed, split, and its non-empty pieces rejoined with
 * single spaces before it is read.
 */
private fun validateCpsInstruction(context: String, value: String) {
    val instruction = value.trim()
    if (instruction.isEmpty()) return
    if (instruction.length > MAX_AWG_CPS_INSTRUCTION_BYTES || instruction.any { it.code < 0x20 || it.code == 0x7F }) {
        throw RuntimeBundleException("$context must be a bounded single-line CPS string")
    }
    var totalBytes = 0
    var index = 0
    while (index < instruction.length) {
        if (instruction[index] != '<') {
            throw RuntimeBundleException("$context must be a contiguous sequence of CPS tags")
        }
        index += 1
        val close = instruction.indexOf('>', index)
        // This also refuses an empty tag and a missing closing bracket, because indexOf returns -1
        // when nothing is found.
        if (close <= index) throw RuntimeBundleException("$context contains an invalid CPS tag")
        val body = instruction.substring(index, close).trim()
        totalBytes += parseCpsTagBytes(context, body.split(Regex("")).filter(String::isNotEmpty).joinToString(" "))
        if (totalBytes > MAX_AWG_CPS_PACKET_BYTES) {
            throw RuntimeBundleException("$context CPS packet exceeds $MAX_AWG_CPS_PACKET_BYTES bytes")
        }
        index = close + 1
    }
}

/**
 * An expired asset raises RuntimeBundleExpiredException, a different exception type from the other
 * failures. An asset that expires exactly at now still passes, and so does one published exactly
 * at now.
 */
private fun validateGeoAssetFreshness(publishedAt: Instant, expiresAt: Instant, maxAgeSec: Int, now: Instant, publishedName: String, expiresName: String) {
    if (publishedAt.isAfter(now)) throw RuntimeBundleException("$publishedName must not be in the future")
    if (expiresAt.isBefore(now)) throw RuntimeBundleExpiredException("$expiresName must not be expired")
    if (expiresAt != publishedAt.plusSeconds(maxAgeSec.toLong())) throw RuntimeBundleException("$expiresName must equal $publishedName + max_age_sec")
}

/**
 * Strict DNS is on when either the DNS block or the policy asks for it. It then needs plaintext
 * fallback off on both sides and a non-empty dns.servers list, and the platform flags are checked
 * last.
 */
internal fun ObvoroRuntimeBundle.validateLeakDefense() {
    val strictDns = dns.leakGuard == true || policy.leakDefense.strictDns == true
    val plaintextFallback = dns.allowPlaintextFallback == true || policy.leakDefense.allowPlaintextDnsFallback == true
    if (strictDns && plaintextFallback) throw RuntimeBundleException("plaintext DNS fallback must be disabled when strict DNS leak defense is enabled")
    if (strictDns && dns.servers.isEmpty()) throw RuntimeBundleException("dns.servers must not be empty when strict DNS leak defense is enabled")
    validatePlatformLeakDefense(policy.leakDefense)
}

/**
 * When both plaintext flags are set they must agree; a null on either side skips the comparison.
 * Strict DNS without an explicit plaintext opt-in needs explicit dns.servers.
 */
internal fun ObvoroRuntimeBundle.validateLeakDefenseContract() {
    val dnsPlaintext = dns.allowPlaintextFallback
    val leakPlaintext = policy.leakDefense.allowPlaintextDnsFallback
    if (dnsPlaintext != null && leakPlaintext != null && dnsPlaintext != leakPlaintext) {
        throw RuntimeBundleException("dns.allow_plaintext_fallback conflicts with policy.leak_defense")
    }
    val strictDns = dns.leakGuard == true || policy.leakDefense.strictDns == true
    val plaintextExplicit = dnsPlaintext == true || leakPlaintext == true
    if (strictDns && !plaintextExplicit && dns.servers.isEmpty()) {
        throw RuntimeBundleException("strict DNS/leak guard requires explicit dns.servers")
    }
}

/**
 * Returns when the proxy is absent or disabled. An enabled proxy always fails: the error names the
 * DNS requirement if strict DNS is not on in both places, and the platform otherwise.
 */
internal fun ObvoroRuntimeBundle.validateObfuscationProxyContract() {
    if (obfuscationProxy == null || !obfuscationProxy.enabled) return
    if (policy.leakDefense.strictDns != true || dns.leakGuard != true) {
        throw RuntimeBundleException("obfuscation_proxy requires strict DNS leak defense")
    }
    throw RuntimeBundleException("obfuscation_proxy is not supported by Android managed runtime")
}

/**
 * Flags left null pass, and only an explicit false fails. Turning off the STUN block needs WebRTC
 * disclosure set to true, and the freshness gate needs strict_dns set to true.
 */
private fun validatePlatformLeakDefense(leakDefense: ObvoroRuntimeLeakDefense) {
    if (leakDefense.routeAssetFreshnessGate == true && leakDefense.strictDns != true) throw RuntimeBundleException("policy.leak_defense.route_asset_freshness_gate requires strict_dns")
    if (leakDefense.platformVpnPermissionDisclosure == false) throw RuntimeBundleException("policy.leak_defense.platform_vpn_permission_disclosure must not be disabled")
    if (leakDefense.routeAssetFreshnessGate == false) throw RuntimeBundleException("policy.leak_defense.route_asset_freshness_gate must not be disabled")
    if (leakDefense.blockLocalProxyExposure == false) throw RuntimeBundleException("policy.leak_defense.block_local_proxy_exposure must not be disabled")
    if (leakDefense.failClosedOnUnprovenSplitTunnel == false) throw RuntimeBundleException("policy.leak_defense.fail_closed_on_unproven_split_tunnel must not be disabled")
    if (leakDefense.blockStunOutsideTunnel == false && leakDefense.browserWebrtcLeakDisclosure != true) throw RuntimeBundleException("policy.leak_defense.block_stun_outside_tunnel=false requires browser_webrtc_leak_disclosure=true")
}

/**
 * Does the same matching as the Xray rule check for the sing-box format. Rules may carry only
 * domain, domain_suffix and ip_cidr, and the pooled lists must match the body as multisets, with
 * suffixes compared without their leading dot. The version must be 1 and the format source.
 */
private fun JSONObject.validateSingBoxRuleSet(body: VerifiedRoutingAssetBody) {
    if (requirePositiveInt("version") != 1 || requireString("format") != "source") throw RuntimeBundleException("verified routing asset sing_box_rule_set is invalid")
    val rules = requireArray("rules")
    val domains = mutableListOf<String>()
    val suffixes = mutableListOf<String>()
    val cidrs = mutableListOf<String>()
    for (index in 0 until rules.length()) {
        val rule = rules.opt(index) as? JSONObject ?: throw RuntimeBundleException("verified routing asset sing-box rule must be an object")
        if (rule.keys().asSequence().any { it !in setOf("domain", "domain_suffix", "ip_cidr") }) throw RuntimeBundleException("verified routing asset sing-box rule contains unsupported fields")
        domains += rule.optionalStringArray("domain")
        suffixes += rule.optionalStringArray("domain_suffix")
        cidrs += rule.optionalStringArray("ip_cidr")
    }
    domains.expectSameStrings(body.exceptionHosts, "verified routing asset sing-box domain rules do not match canonical exception hosts")
    suffixes.expectSameStrings(body.domainSuffixes.map { it.removePrefix(".") }, "verified routing asset sing-box suffix rules do not match canonical domain suffixes")
    cidrs.expectSameStrings(body.ipCidrs, "verified routing asset sing-box CIDR rules do not match canonical IP CIDRs")
}

/**
 * Allows only lowercase ASCII letters, digits, hyphens and dots, 1 to 253 characters in total.
 * Uppercase input fails instead of being lowercased, and the value is returned unchanged. Each
 * part of the split must be 1 to 63 characters with no leading or trailing hyphen.
 */
internal fun validateSiteRuleDomain(value: String): String {
    if (value.length !in 1..253) throw IllegalArgumentException("invalid_domain")
    if (!value.all { (it in 'a'..'z') || (it in '0'..'9') || it == '-' || it == '.' }) throw IllegalArgumentException("invalid_domain")
    if (value.split(*charArrayOf()).any { label -> label.length !in 1..63 || label.startsWith("-") || label.endsWith("-") }) throw IllegalArgumentException("invalid_domain")
    return value
}

/**
 * The required flow depends on the normalized network. Outside the two listed networks the flow
 * must be one of the allowed Reality flows; on them it must equal a fixed value, and anything else
 * fails.
 */
fun validateXrayFlow(flow: String, transport: XrayRuntimeTransport) {
    val network = transport.network.trim().lowercase()
    if (network != "" && network != "") {
        if (flow !in ALLOWED_REALITY_FLOWS) throw RuntimeBundleException("xray.flow must be xtls-rprx-vision")
    } else if (flow != "") {
        throw RuntimeBundleException("xray.flow must be empty for $network")
    }
}

/**
 * Uses the file only after three checks. The descriptor must match the signed geo_assets metadata
 * for the current or the rollback version, the file must be 1 byte to 8 MiB, and its SHA-256 must
 * equal the descriptor digest. Only then is the body parsed, matched to the signed profile and
 * smart_tunnel mode, and its selectors checked.
 */
internal fun ObvoroRuntimeBundle.withVerifiedRoutingAsset(asset: VerifiedRoutingAsset): ObvoroRuntimeBundle {
    val identity = routing.geoAssets ?: throw RuntimeBundleException("runtime handoff cannot attach an asset without signed routing.geo_assets metadata")
    val matchesSigned = asset.version == identity.version && asset.sha256 == identity.sha256
    val matchesRollback = asset.version == identity.rollbackVersion && asset.sha256 == identity.rollbackSha256
    if (asset.assetSetId != identity.assetSetId || (!matchesSigned && !matchesRollback)) throw RuntimeBundleException("verified routing asset identity does not match signed routing.geo_assets metadata")
    val file = File(asset.filePath)
    // A missing path or a directory fails here, because isFile is false.
    if (!file.isFile || file.length() <= 0 || file.length() > MAX_VERIFIED_ROUTING_ASSET_BYTES) throw RuntimeBundleException("verified routing asset file has an invalid size")
    // The file is read once, and the same bytes are both hashed and parsed. The parsed content is
    // therefore exactly the content whose digest was checked.
    val bytes = file.readBytes()
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    if (digest != asset.sha256) throw RuntimeBundleException("verified routing asset sha256 does not match signed metadata")
    val json = try {
        JSONObject(String(bytes, Charsets.UTF_8))
    } catch (e: Exception) {
        throw RuntimeBundleException("verified routing asset body is invalid")
    }
    val body = json.toVerifiedRoutingAssetBody()
    // body.profileId is compared with the signed asset set id, and body.version with the
    // descriptor version that matched above.
    if (body.profileId != identity.assetSetId || body.version != asset.version || body.mode != "smart_tunnel") throw RuntimeBundleException("verified routing asset body does not match signed smart profile identity")
    for (suffix in body.domainSuffixes) {
        if (!suffix.removePrefix(".").isSafeDnsName(allowSinglePart = true)) throw RuntimeBundleException("verified routing asset domain_suffixes entries must be safe DNS suffixes")
    }
    for (host in body.exceptionHosts) {
        if (!host.isSafeHost()) throw RuntimeBundleException("verified routing asset exception_hosts entries must be safe hosts")
    }
    for (cidr in body.ipCidrs) {
        if (!cidr.isValidCidr()) throw RuntimeBundleException("verified routing asset ip_cidrs entries must be IPv4/IPv6 CIDR ranges")
    }
    if (body.domainSuffixes.isEmpty() && body.exceptionHosts.isEmpty() && body.ipCidrs.isEmpty()) throw RuntimeBundleException("verified routing asset has no domestic selectors")
    val xrayRoutingRules = json.parseOptionalEngineFormats(body)
    // The asset's selectors replace the domestic lists and turn domestic bypass on. publishedAt
    // and updateChannel fall back to the signed metadata when the descriptor leaves them out.
    return copy(routing = routing.copy(domesticBypassDefault = true, domesticDomainSuffixes = body.domainSuffixes, domesticExceptionHosts = body.exceptionHosts, domesticIpCidrs = body.ipCidrs, xrayRoutingRules = xrayRoutingRules), verifiedRoutingAsset = ObvoroVerifiedRoutingAssetProof(asset.assetSetId, asset.version, asset.sha256, asset.source, asset.publishedAt ?: identity.publishedAt, asset.updateChannel ?: identity.updateChannel, asset.cachedAt, asset.preparedAt))
}
