/*
 * Maps a tunnel error code and an optional message to a ClassifiedFault that is either TRANSIENT
 * or PERMANENT. A fault counts as transient only when its code is in transientCodes and its
 * lowercased message contains none of "auth", "revoked" or "preempted"; every other case is
 * permanent.
 */
package com.obvoro.client.tunnel

import java.util.Locale

object TunnelFaultClassifier {
    fun classify(code: String, message: String? = null): ClassifiedFault {
        // A blank or whitespace-only code becomes host_start_failed, which is transient. Trimming
        // does not change case, so "Engine_Crashed" matches no set entry and is permanent.
        val normalizedCode = code.trim().ifEmpty { "host_start_failed" }
        // Lowercasing with Locale.US only affects the keyword checks, because errorMessage below
        // keeps the message as given.
        val normalizedMessage = message?.lowercase(Locale.US).orEmpty()
        // Example: "engine_crashed" with the message "Auth token expired" is permanent because of
        // "auth", and "network_changed" with a null message is transient.
        val permanent = normalizedCode in permanentCodes ||
            normalizedCode !in transientCodes ||
            (normalizedMessage.contains("auth") ||
                normalizedMessage.contains("revoked") ||
                normalizedMessage.contains("preempted"))
        return ClassifiedFault(
            disposition = if (permanent) {
                FaultDisposition.PERMANENT
            } else {
                FaultDisposition.TRANSIENT
            },
            errorCode = normalizedCode,
            errorMessage = message,
        )
    }

    private val permanentCodes = setOf(
        "permission_denied",
        "vpn_preempted",
    )

    private val transientCodes = setOf(
        "bootstrap_dns_failed",
        "disconnect_failed",
        "engine_crashed",
        "handshake_timeout",
        "host_start_failed",
        "kill_switch_arm_failed",
        "network_unavailable",
        "network_validation_lost",
        "network_suspended",
        "network_restricted",
        "network_blocked",
        "network_changed",
        "network_dns_route_changed",
        "os_profile_rejected",
        "protected_proof_direct_route_target",
        "protected_proof_dns_answer_unverified",
        "protected_proof_failed",
        "protected_proof_https_redirect_or_captive",
        "protected_proof_https_response_invalid",
        "protected_proof_proxy_egress_unobserved",
        "protected_proof_timeout",
    )
}
