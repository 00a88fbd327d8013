/*
 * Holds one tunnel session's keys, peer endpoint, timers and packet-shaping parameters, and turns
 * them into newline-separated key=value text through toConfigText. Interface-level lines are
 * written first, then replace_peers=true, then the single peer's lines, in the order the receiver
 * applies them. List-valued settings and optional instructions are formatted by private extension
 * helpers that delegate to AwgConfigMapperKt, and the finished text is trimmed so it carries no
 * trailing newline.
 */
package com.obvoro.client.tunnel.config

data class AwgBackendConfig(
    val sessionName: String,
    val bootstrapEndpointIp: String,
    val endpointPort: Int,
    val interfaceAddresses: List<String>,
    val dnsServers: List<String>,
    val allowedIps: List<String>,
    val routing: ObvoroRuntimeRouting,
    val mtu: Int,
    val connectTimeoutMs: Int?,
    val persistentKeepalive: List<Long>,
    val privateKeyHex: String,
    val peerPublicKeyHex: String,
    val presharedKeyHex: String?,
    val headerProtectionKeyHex: String,
    val randomTrailers: Boolean,
    val disableCookies: Boolean,
    val contentPaddingAddition: List<Long>,
    val rekeyAfterTime: List<Long>,
    val rekeyTimeout: List<Long>,
    val rejectAfterTime: List<Long>,
    val keepaliveTimeout: List<Long>,
    val maxHandshakeAttempts: List<Long>,
    val h1: List<Long>,
    val h2: List<Long>,
    val h3: List<Long>,
    val h4: List<Long>,
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val i1: String,
    val i2: String,
    val i3: String,
    val i4: String,
    val i5: String,
    val jc: Int,
    val jmin: Int?,
    val jmax: Int?,
    val isPrivateProfile: Boolean = false,
) {
    /**
     * Serialize in apply order:
     * PrivateKey -> obfuscation -> replace all peers -> peer fields.
     * Optional jmin / jmax / PSK are only emitted when they are set.
     */
    fun toConfigText(): String = buildString {
        appendLine("private_key=$privateKeyHex")
        appendLine("jc=$jc")
        // A null jmin or jmax leaves the key out entirely, rather than writing the text "null".
        jmin?.let { appendLine("jmin=$it") }
        jmax?.let { appendLine("jmax=$it") }
        appendLine("s1=$s1")
        appendLine("s2=$s2")
        appendLine("s3=$s3")
        appendLine("s4=$s4")
        appendLine("header_protection_key=$headerProtectionKeyHex")
        appendLine("random_trailers=$randomTrailers")
        appendLine("disable_cookies=$disableCookies")
        appendLine("content_padding_addition=${contentPaddingAddition.toUapiRange()}")
        appendLine("rekey_after_time=${rekeyAfterTime.toUapiRange()}")
        appendLine("rekey_timeout=${rekeyTimeout.toUapiRange()}")
        appendLine("reject_after_time=${rejectAfterTime.toUapiRange()}")
        appendLine("keepalive_timeout=${keepaliveTimeout.toUapiRange()}")
        appendLine("max_handshake_attempts=${maxHandshakeAttempts.toUapiRange()}")
        appendLine("h1=${h1.toUapiRange()}")
        appendLine("h2=${h2.toUapiRange()}")
        appendLine("h3=${h3.toUapiRange()}")
        appendLine("h4=${h4.toUapiRange()}")
        appendOptionalInstruction("i1", i1)
        appendOptionalInstruction("i2", i2)
        appendOptionalInstruction("i3", i3)
        appendOptionalInstruction("i4", i4)
        appendOptionalInstruction("i5", i5)
        // In the WireGuard UAPI format, every line after public_key applies to that peer, so all
        // interface keys must come before this point.
        appendLine("replace_peers=true")
        appendLine("public_key=$peerPublicKeyHex")
        // Writes one allowed_ip line per entry. An empty list writes none.
        for (allowedIp in allowedIps) {
            appendLine("allowed_ip=$allowedIp")
        }
        // The host goes through asWireGuardEndpointHost and is then joined to the port with a
        // colon, so port 443 gives a line ending in ":443".
        appendLine("endpoint=${bootstrapEndpointIp.asWireGuardEndpointHost()}:$endpointPort")
        appendLine("persistent_keepalive_interval=${persistentKeepalive.toUapiRange()}")
        // The preshared key is written last, as a peer field, and only when it is non-null.
        presharedKeyHex?.let { appendLine("preshared_key=$it") }
    }.trim()
}

/**
 * These private extensions forward to AwgConfigMapperKt so that toConfigText can use
 * receiver-style calls.
 */
private fun List<Long>.toUapiRange(): String = AwgConfigMapperKt.toUapiRange(this)

/**
 * The value is nullable, and the forwarded helper decides whether a line is written for it.
 */
private fun StringBuilder.appendOptionalInstruction(key: String, value: String?) =
    AwgConfigMapperKt.appendOptionalInstruction(this, key, value)

private fun String.asWireGuardEndpointHost(): String = AwgConfigMapperKt.asWireGuardEndpointHost(this)
