/*
 * Admits a runtime JSON string only if the reconnect authority accepts it first. A host handoff
 * that wraps a private profile then needs a successful bundle parse, and every other input needs
 * the authenticity check built from the trusted signing pins.
 */
package com.obvoro.client.tunnel

import android.content.Context

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.config.parseRuntimeBundleObject

class NativeRuntimeBundleAdmission(
    context: Context,
    private val authenticity: RuntimeBundleAuthenticity =
        RuntimeBundleAuthenticity(
            RuntimeSigningPins.INSTANCE.trusted,
        )
) {
    private val reconnectAuthority = NativeReconnectAuthority(context)

    fun allows(runtimeJson: String?): Boolean {
        // Null input and a refusal from the reconnect authority both reject before any parsing.
        if (!reconnectAuthority.allows(runtimeJson) || runtimeJson == null) {
            return false
        }
        // Any parse failure or a missing runtime_bundle_json key makes this false, which sends the
        // input to the authenticity check instead.
        val isPrivateHandoff = runCatching {
                    val root = parseRuntimeBundleObject(runtimeJson)
                    if (root.optString("schema") != "obvoro.host-runtime-handoff.v1") {
                        return@runCatching false
                    }
                    parseRuntimeBundleObject(root.getString("runtime_bundle_json")).optString(
                            "schema"
                    ) == "obvoro.private-profile.v1"
                }
                .getOrDefault(false)
        // A host handoff wrapping a private profile is admitted on the profile check alone.
        if (isPrivateHandoff) {
            // Reparses the whole bundle; a parse failure here rejects rather than falling back to
            // authenticity.
            return runCatching { ObvoroRuntimeBundle.parse(runtimeJson).isPrivateProfile }
                .getOrDefault(false)
        }
        return authenticity.allows(runtimeJson)
    }
}
