/*
 * Reasons a connected-session proof can fail, each paired with a fixed error code string returned
 * by getErrorCode.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectedSessionProofFailureReason {
    TUNNEL_NOT_ESTABLISHED("protected_proof_tunnel_not_established"),
    PROTECTION_NOT_APPLIED("protected_proof_protection_not_applied"),
    EXCLUDED_UID_UNDERLAY("protected_proof_excluded_uid_underlay"),
    DIRECT_ROUTE_TARGET("protected_proof_direct_route_target"),
    DNS_ANSWER_UNVERIFIED("protected_proof_dns_answer_unverified"),
    HTTPS_REDIRECT_OR_CAPTIVE("protected_proof_https_redirect_or_captive"),
    HTTPS_RESPONSE_INVALID("protected_proof_https_response_invalid"),
    PROXY_EGRESS_UNOBSERVED("protected_proof_proxy_egress_unobserved"),
    PROBE_TIMEOUT("protected_proof_timeout"),
    PROBE_FAILED("protected_proof_failed");

    /**
     * Built once from values() in declaration order and returned by getEntries.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Most codes are the lowercase name with a protected_proof_ prefix. PROBE_TIMEOUT and
     * PROBE_FAILED drop the word probe, so a code cannot be derived from name().
     */
    private final String errorCode;

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    ConnectedSessionProofFailureReason(String str) {
        this.errorCode = str;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }
}
