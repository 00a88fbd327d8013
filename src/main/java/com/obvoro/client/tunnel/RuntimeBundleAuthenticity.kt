/*
 * Checks that a runtime bundle carries a valid Ed25519 signature from a pinned key. allows unwraps
 * an optional handoff envelope, then strictly decodes the key, payload and signature. It verifies
 * the signature over a prefixed payload and requires that payload to equal the bundle without its
 * authenticity block, compared by sameJson. Any failure is caught, logged with a short reason and
 * returned as false.
 */
package com.obvoro.client.tunnel

import android.util.Base64
import com.obvoro.client.tunnel.config.parseRuntimeBundleObject
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.BigDecimal

class RuntimeBundleAuthenticity(
    private val trustedKeys: Map<String, String>,
) {
    fun allows(bundleJson: String?): Boolean {
        return runCatching {
            require(bundleJson != null)
            val document = parseRuntimeBundleObject(bundleJson)
            // A handoff envelope holds the real bundle as a JSON string under runtime_bundle_json,
            // so that string is parsed again; any other document is treated as the bundle itself.
            val bundle = if (document.optString("schema") == "obvoro.host-runtime-handoff.v1") {
                parseRuntimeBundleObject(document.getString("runtime_bundle_json"))
            } else document
            val authenticity = bundle.optJSONObject("authenticity")
                ?: error("bundle carries no authenticity proof")
            require(authenticity.getString("alg") == "Ed25519")
            val keyId = authenticity.getString("key_id")
            require(keyId.matches(Regex("[A-Za-z0-9_-]{1,64}")))
            val trustedKey = trustedKeys[keyId] ?: error("Unknown runtime signing key")
            val publicKey = decode(trustedKey, 43)
            require(publicKey.size == 32)
            val signedPayload = decode(authenticity.getString("signed_payload"), 349528)
            require(signedPayload.size <= 262144)
            val signature = decode(authenticity.getString("value"), 88)
            require(signature.size == 64)
            // The fixed prefix and newline are part of the verified message, so a signature only
            // passes if the signer prepended the same bytes.
            val message = "obvoro.runtime.client.v1\n".toByteArray(Charsets.UTF_8) + signedPayload
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            require(verifier.verifySignature(signature))
            val signed = parseRuntimeBundleObject(String(signedPayload, Charsets.UTF_8))
            require(!signed.has("authenticity"))
            // This removes the proof from the parsed bundle so its keys can match the signed
            // payload, which must itself lack an authenticity block.
            bundle.remove("authenticity")
            require(
                sameJson(bundle, signed),
                {"signed payload does not match the supplied bundle"},
            )
            true
        }.getOrElse { error ->
            val reason = when (error) {
                is JSONException -> "invalid_json_field"
                else -> error.message?.take(96) ?: error::class.java.simpleName
            }
            // A failed require carries its default message, and other errors keep their own
            // message cut to 96 characters or their class name. JSON field errors all map to one
            // fixed reason.
            TunnelLogger.w(
                "RuntimeAuthenticity",
                "runtime bundle rejected: $reason pinned_keys=${trustedKeys.keys.joinToString(",")}",
            )
            false
        }
    }

    /** Decodes unpadded URL-safe Base64 of at most [maxLength] characters, rejecting non-canonical input. */
    private fun decode(value: String, maxLength: Int): ByteArray {
        require(value.length <= maxLength)
        require(value.matches(Regex("[A-Za-z0-9_-]+")))
        val decoded = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Re-encoding must reproduce the input exactly, so each accepted byte array has only one
        // accepted string form.
        require(Base64.encodeToString(decoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) == value)
        return decoded
    }

    private fun sameJson(actual: Any?, expected: Any?): Boolean {
        if (actual is JSONObject && expected is JSONObject) {
            val keys = actual.keys().asSequence().toSet()
            // Key sets must match exactly, so one extra or missing key fails the comparison.
            if (keys != expected.keys().asSequence().toSet()) return false
            return keys.all { key -> sameJson(actual.get(key), expected.get(key)) }
        }
        if (actual is JSONArray && expected is JSONArray) {
            if (actual.length() != expected.length()) return false
            return (0 until actual.length()).all { index ->
                sameJson(actual.get(index), expected.get(index))
            }
        }
        if (actual is Number && expected is Number) {
            // Numbers compare by value regardless of scale: 1 and 1.0 give BigDecimals whose
            // compareTo returns 0, so they match.
            return BigDecimal(actual.toString()).compareTo(BigDecimal(expected.toString())) == 0
        }
        // Strings, booleans and JSONObject.NULL fall back to equals, so mixed kinds such as 1
        // against "1" fail.
        return actual == expected
    }
}
