/*
 * Checks a private-server profile JSON object field by field and turns it into an
 * ObvoroRuntimeBundle. parse checks the size, the allowed keys, the schema and the identifiers,
 * then the endpoint. It then branches on protocol. The xray.reality path hands the config to
 * toXrayRuntime and fixes full-tunnel routes, DNS and MTU. The other path checks addresses,
 * routes, DNS and keys, and builds either a PrivateWireGuardConfig or an AwgRuntime. The private
 * helpers throw on bad input, and parse turns any such exception into private_profile_invalid,
 * except the DNS-outside-routes error, which passes through unchanged.
 */
package com.obvoro.client.tunnel.config

import java.time.Instant
import java.util.Base64
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

object PrivateServerProfile {
    /**
     * Required value of the "schema" field, and also written into the bundle's schema.
     */
    const val SCHEMA = "obvoro.private-profile.v1"

    private val uuid = Regex("")
    /**
     * Keys allowed in config when protocol is "wireguard".
     */
    private val wgFields = setOf(
        "private_key", "public_key", "preshared_key",
        "addresses", "dns", "allowed_ips", "persistent_keepalive", ""
    )
    /**
     * Superset of wgFields, used to check config for the protocol that is neither "wireguard" nor
     * xray.reality.
     */
    private val awgFields = wgFields + setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", ""
    )

    fun parse(json: JSONObject, instant: Instant): ObvoroRuntimeBundle {
        return try {
            val canonical = json.toString()
            // The serialized profile may be at most 65,536 bytes, so an oversized input fails
            // before any field is read.
            require(canonical.toByteArray().size <= 65_536)
            // Unknown top-level keys are rejected here; a missing required key fails later, when
            // getString or getJSONObject throws.
            json.only(
                setOf(
                    "schema", "profile_id", "name", "session_id", "protocol",
                    "endpoint", "config",
                )
            )
            require(json.getString("schema") == SCHEMA)

            // text rejects blank values, values longer than 36 characters and values with control
            // or bidi characters, before the uuid check runs.
            val profileId = json.text("profile_id", 36)
            require(uuid.matches(profileId))
            json.text("name", 80)
            val sessionId = json.text("session_id", 128)
            require(Pattern.compile("").matcher(sessionId).matches())
            val protocol = json.text("protocol", 32)

            val endpoint = json.getJSONObject("endpoint")
            endpoint.only(setOf("host", "port"))
            val host = endpoint.text("host", 253)
            require(safeHost(host))
            // The port must be a JSON integer from 1 to 65535, so 0, 70000 and 443.5 are all
            // rejected.
            val port = endpoint.integer("port", 1..65_535)

            val config = json.getJSONObject("config")
            val xray = protocol == "xray.reality"
            // The xray flag is computed first, but no branch runs until protocol has passed this
            // membership check.
            require(protocol in setOf("wireguard", "", "xray.reality"))

            var wireguard: PrivateWireGuardConfig? = null
            var xrayRuntime: XrayRuntime? = null
            var awgRuntime: AwgRuntime? = null
            val routes: List<String>
            val dns: List<String>
            val mtu: Int

            if (xray) {
                config.only(
                    setOf(
                        "uuid", "server_name", "public_key", "short_id",
                        "fingerprint", "flow",
                    )
                )
                // Re-parsing makes a copy, so adding "security" does not change the caller's json.
                val block = JSONObject(config.toString()).put("security", "reality")
                xrayRuntime = block.toXrayRuntime()
                // Xray profiles always get full IPv4 and IPv6 routes, two fixed DNS servers and an
                // MTU of 1280, whatever the config holds.
                routes = listOf("0.0.0.0/0", "::/0")
                dns = listOf("1.1.1.1", "9.9.9.9")
                mtu = 1280
            } else {
                config.only(if (protocol == "wireguard") wgFields else awgFields)
                // addresses needs 1 to 16 entries, allowed_ips 1 to 128, and dns 0 to 16; every
                // entry must be a valid CIDR or IP.
                val addresses = config.strings("addresses", 16, false)
                addresses.forEach { require(it.cidr()) }
                routes = config.strings("allowed_ips", 128, false)
                routes.forEach { require(it.cidr()) }
                dns = config.strings("dns", 16, true)
                dns.forEach { require(it.ip()) }
                if (!dns.all { value -> routes.any { it.cidrContains(value) } }) {
                    throw RuntimeBundleException("private_profile_dns_outside_routes")
                }
                // If the MTU key is present it must be 576 to 9000; otherwise the MTU is 1420.
                mtu = if (config.has("")) {
                    config.integer("", 576..9_000)
                } else {
                    1420
                }
                if (protocol == "wireguard") {
                    wireguard = PrivateWireGuardConfig(
                        privateKey = config.key("private_key"),
                        publicKey = config.key("public_key"),
                        presharedKey = if (config.has("preshared_key")) {
                            // Unlike the private and public keys, the preshared key may decode to
                            // all-zero bytes.
                            config.key("preshared_key", allowZero = true)
                        } else {
                            null
                        },
                        addresses = addresses,
                        allowedIps = routes,
                        dns = dns,
                        persistentKeepalive = if (config.has("persistent_keepalive")) {
                            // If present, keepalive must be 0 to 65535; otherwise it is 0.
                            config.integer("persistent_keepalive", 0..65_535)
                        } else {
                            0
                        },
                    )
                } else {
                    // These calls are made only to check the values; a missing or malformed key
                    // aborts parse.
                    config.key("private_key")
                    config.key("public_key")
                    config.key("header_protection_key")
                    if (config.has("preshared_key")) {
                        config.key("preshared_key", allowZero = true)
                    }
                    // The keys are removed from a copy, so config itself keeps them.
                    val effective = JSONObject(config.toString()).apply {
                        remove("allowed_ips")
                        remove("")
                    }
                    awgRuntime = effective.toAwgRuntime(true)
                }
            }

            // The server id is "private:" plus the profile id. The address list holds the host
            // only when it is an IP literal. The leak guard is on only when there are DNS servers.
            // IPv6 is flagged when any route contains a colon.
            val bundle = ObvoroRuntimeBundle(
                schema = SCHEMA,
                sessionId = sessionId,
                issuedAt = instant.toString(),
                expiresAt = instant.toString(),
                protocol = protocol,
                privateProfileId = profileId,
                wireguard = wireguard,
                xray = xrayRuntime,
                awg = awgRuntime,
                server = ObvoroRuntimeServer(
                    "private:$profileId",
                    "Private server",
                    host,
                    if (host.ip()) listOf(host) else emptyList(),
                    port,
                ),
                dns = ObvoroRuntimeDns(
                    servers = dns,
                    leakGuard = dns.isNotEmpty(),
                ),
                routing = ObvoroRuntimeRouting(
                    "private_profile",
                    false,
                    allowedIps = routes,
                    ipv6 = routes.any { it.contains(':') },
                ),
                policy = ObvoroRuntimePolicy(false, mtu, 15000),
                transitionPolicy = ObvoroRuntimeTransitionPolicy.failClosed(),
            )
            bundle
        } catch (e: Exception) {
            // Only this one error keeps its message; every other exception, including other
            // RuntimeBundleExceptions such as invalid_type, becomes private_profile_invalid.
            if (e is RuntimeBundleException &&
                e.message == "private_profile_dns_outside_routes"
            ) {
                throw e
            }
            throw RuntimeBundleException("private_profile_invalid")
        }
    }

    /**
     * Every key present must be in allowed; an empty object passes, and missing keys are not
     * checked.
     */
    private fun JSONObject.only(allowed: Set<String>) {
        require(keys().asSequence().all(allowed::contains))
    }

    /**
     * The value must be a JSON string, not a coerced number, and it must be non-blank and at most
     * maximum UTF-16 chars. It may not contain C0 controls, DEL or C1 controls, or bidi embedding,
     * override and isolate characters. get throws if name is absent.
     */
    private fun JSONObject.text(name: String, maximum: Int): String {
        val value = get(name) as? String
            ?: throw RuntimeBundleException("invalid_type")
        require(!value.isBlank() && value.length <= maximum)
        require(value.none { code ->
            code.code < 0x20 || code.code in 0x7F..0x9F ||
                code.code in 0x202A..0x202E ||
                code.code in 0x2066..0x2069
        })
        return value
    }

    /**
     * Returns the array as strings; a non-string element throws invalid_string, and allowEmpty
     * decides whether a zero-length array is accepted.
     */
    private fun JSONObject.strings(
        name: String,
        maximum: Int,
        allowEmpty: Boolean,
    ): List<String> {
        val values = get(name) as? JSONArray
            ?: throw RuntimeBundleException("invalid_array")
        require(values.length() <= maximum && (allowEmpty || values.length() > 0))
        return List(values.length()) { index ->
            values.get(index) as? String
                ?: throw RuntimeBundleException("invalid_string")
        }
    }

    /**
     * Int and Long values are compared as long before narrowing, so 2^40 is rejected rather than
     * wrapped; a Double is rejected by type.
     */
    private fun JSONObject.integer(name: String, range: IntRange): Int {
        val value = get(name)
        require(value is Int || value is Long)
        val number = (value as Number).toLong()
        require(number in range.first.toLong()..range.last.toLong())
        return number.toInt()
    }

    /**
     * The text must decode to exactly 32 bytes, and re-encoding must reproduce it exactly. So a
     * 43-character unpadded form, which the decoder accepts, fails because the encoder adds "=".
     * Unless allowZero is set, at least one decoded byte must be non-zero.
     */
    private fun JSONObject.key(name: String, allowZero: Boolean = false): String {
        val text = text(name, 44)
        val decoded = Base64.getDecoder().decode(text)
        require(decoded.size == 32)
        require(Base64.getEncoder().encodeToString(decoded) == text)
        if (!allowZero) {
            require(decoded.any { it.toInt() != 0 })
        }
        return text
    }

    /**
     * An IP literal is accepted at once. Otherwise the name needs at least one letter, and after
     * trailing dots are trimmed each label must be 1 to 63 characters and match the label pattern.
     */
    private fun safeHost(value: String): Boolean {
        if (value.ip()) return true
        if (value.none { it.isLetter() }) return false
        val labels = value.trimEnd('.').split(*charArrayOf())
        return labels.all { label ->
            label.length in 1..63 &&
                Pattern.compile("").matcher(label).matches()
        }
    }

    /**
     * Characters are limited to hex digits, colon and dot. Dotless-colon input must be a strict
     * dotted quad, rejecting "010" or "256". Any exception, including one from getByName, yields
     * false.
     */
    private fun String.ip(): Boolean = runCatching {
        require(isNotEmpty() && all { it in "0123456789abcdefABCDEF:." })
        if (!contains(':')) {
            val parts = split(*charArrayOf())
            require(parts.size == 4 && parts.all { part ->
                part.isNotEmpty() &&
                    (part.length == 1 || !part.startsWith('0')) &&
                    (part.toIntOrNull() ?: -1) in 0..255
            })
        }
        java.net.InetAddress.getByName(this)
        true
    }.getOrDefault(false)

    private fun String.cidr(): Boolean {
        val parts = split(*charArrayOf())
        if (parts.size != 2 || !parts[0].ip()) return false
        if (!Pattern.compile("[0-9]{1,3}").matcher(parts[1]).matches()) {
            return false
        }
        val maximum = if (parts[0].contains(':')) 128 else 32
        val prefix = parts[1].toIntOrNull() ?: return false
        return prefix in 0..maximum
    }

    /**
     * Callers pass only strings that cidr() and ip() have already accepted, so the parsing here
     * does not re-check them.
     */
    private fun String.cidrContains(address: String): Boolean {
        val parts = split(*charArrayOf())
        val route = java.net.InetAddress.getByName(parts[0]).address
        val value = java.net.InetAddress.getByName(address).address
        val prefix = parts[1].toInt()
        // Mixing IPv4 and IPv6 gives false.
        if (route.size != value.size || prefix > route.size * 8) return false
        return route.indices.all { index ->
            // Число бит префикса, попадающих в этот байт адреса.
            val bits = (prefix - 8 * index).coerceIn(0, 8)
            val mask = if (bits == 0) 0 else (0xFF shl (8 - bits)) and 0xFF
            route[index].toInt().and(mask) == value[index].toInt().and(mask)
        }
    }
}
