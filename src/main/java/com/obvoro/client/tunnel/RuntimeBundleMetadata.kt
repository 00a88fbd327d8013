/*
 * Reads a few runtime-bundle fields from JSON text and decides whether the bundle has expired.
 * fromJson picks a path by the top-level schema. Private profiles go through ObvoroRuntimeBundle.
 * Host handoffs unwrap and re-parse their nested bundle. All other text is read field by field,
 * with pattern matching so that it still works when the text is not valid JSON.
 */
package com.obvoro.client.tunnel

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import org.json.JSONObject
import java.util.regex.Pattern

internal data class RuntimeBundleMetadata(
    val schema: String? = null,
    val protocol: String? = null,
    val serverId: String? = null,
    val selectedProtocol: String? = null,
    val routingMode: String? = null,
    val killSwitchEnabled: Boolean = false,
    val expiresAtMs: Long? = null,
    val clientConnectStartedAtMs: Long? = null,
    val initialAttemptId: String? = null,
    val privateProfileId: String? = null
) {
    fun isExpired(now: Long): Boolean {
        // Bundles with a private profile id never expire, whatever expiresAtMs holds.
        if (privateProfileId != null) {
            return false
        }
        // A bundle with no known expiry counts as expired; with expiresAtMs 1000, a now of 1000 is
        // already expired.
        val expiry = expiresAtMs ?: return true
        return now >= expiry
    }

    companion object {
        private const val HOST_RUNTIME_HANDOFF_SCHEMA = "obvoro.host-runtime-handoff.v1"

        /**
         * Yields null unless policy holds the key with a real boolean, so a string "true" gives
         * null.
         */
        private fun policyBooleanField(json: JSONObject?, key: String): Boolean? {
            val policy = json?.optJSONObject("policy") ?: return null
            if (!policy.has(key)) return null
            val value = policy.opt(key)
            return value as? Boolean
        }

        private fun routingModeField(json: JSONObject?): String? {
            return json?.optJSONObject("routing")
                ?.optString("mode")
                ?.takeIf { it.isNotBlank() }
        }

        // Reads a string value by pattern so that text which is not valid JSON still yields fields.
        private fun stringField(text: String, field: String): String? {
            // Matches the quoted key, a colon and a quoted value that may contain backslash
            // escapes. Only escaped quotes and backslashes are unescaped. The first match anywhere
            // in the text wins, even inside nested objects.
            val pattern = Pattern.compile(
                "\"${Pattern.quote(field)}\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\""
            )
            return pattern.matcher(text).takeIf { it.find() }
                ?.group(1)
                ?.replace("\\\"", "\"")
                ?.replace("\\\\", "\\")
                ?.takeIf { it.isNotBlank() }
        }

        fun fromJson(text: String): RuntimeBundleMetadata {
            if (text.isBlank()) return RuntimeBundleMetadata()
            // Invalid JSON leaves json null, so only the pattern-based fields below can be filled.
            val json = runCatching { JSONObject(text) }.getOrNull()
            val bundleSchema = json?.optString("schema")?.takeIf { it.isNotBlank() }
            if (bundleSchema == "obvoro.private-profile.v1") {
                // If parsing fails, the result still reports the schema but nothing else.
                val bundle = runCatching { ObvoroRuntimeBundle.parse(text) }.getOrNull()
                    ?: return RuntimeBundleMetadata(schema = bundleSchema)
                return RuntimeBundleMetadata(
                    schema = bundleSchema,
                    protocol = bundle.protocol,
                    serverId = bundle.server.serverId,
                    selectedProtocol = bundle.protocol,
                    routingMode = "private_profile",
                    privateProfileId = bundle.privateProfileId
                )
            }
            // A handoff without a nested bundle falls through to the generic read below.
            if (bundleSchema == HOST_RUNTIME_HANDOFF_SCHEMA) {
                val nestedRuntimeBundleJson = json
                    ?.optString("runtime_bundle_json")
                    ?.takeIf { it.isNotBlank() }
                if (nestedRuntimeBundleJson != null) {
                    // optLong yields 0 when the key is missing, so only a positive stamp overrides
                    // the nested one.
                    val handoffStartedAtMs = json.optLong(
                        "_obvoro_client_connect_started_at_ms"
                    ).takeIf { it > 0L }
                    val nestedMetadata = fromJson(nestedRuntimeBundleJson)
                    return nestedMetadata.copy(
                        clientConnectStartedAtMs = handoffStartedAtMs ?: nestedMetadata.clientConnectStartedAtMs,
                        initialAttemptId = (json.opt("_obvoro_initial_attempt_id") as? String)
                            ?.takeIf { it.matches(Regex("[0-9a-f]{32}")) }
                    )
                }
            }
            // Schema falls back to a "type" field and selectedProtocol falls back to protocol;
            // snake_case keys are tried before camelCase.
            return RuntimeBundleMetadata(
                schema = bundleSchema ?: stringField(text, "type"),
                protocol = stringField(text, "protocol"),
                serverId = stringField(text, "server_id") ?: stringField(text, "serverId"),
                selectedProtocol = stringField(text, "selected_protocol")
                    ?: stringField(text, "selectedProtocol")
                    ?: stringField(text, "protocol"),
                routingMode = routingModeField(json),
                killSwitchEnabled = policyBooleanField(json, "kill_switch") ?: false,
                expiresAtMs = stringField(text, "expires_at")?.let(IsoTimestampParser.INSTANCE::parseMillis),
                clientConnectStartedAtMs = json
                    ?.optLong("_obvoro_client_connect_started_at_ms")
                    ?.takeIf { it > 0L }
            )
        }
    }
}
