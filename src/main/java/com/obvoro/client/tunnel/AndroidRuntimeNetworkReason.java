package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Reasons for a runtime network change. Each carries a lowercase snake_case code from getCode, and
 * codes are unique per constant.
 */
public enum AndroidRuntimeNetworkReason {
    INITIAL("initial"),
    DEFAULT_NETWORK_AVAILABLE("default_network_available"),
    DEFAULT_NETWORK_CHANGED("default_network_changed"),
    DNS_ROUTE_CHANGED("dns_route_changed"),
    NETWORK_VALIDATION_LOST("network_validation_lost"),
    NETWORK_SUSPENDED("network_suspended"),
    NETWORK_RESUMED("network_resumed"),
    NETWORK_RESTRICTED("network_restricted"),
    NETWORK_UNRESTRICTED("network_unrestricted"),
    NETWORK_BLOCKED("network_blocked"),
    NETWORK_UNBLOCKED("network_unblocked"),
    VALIDATED_NETWORK_AVAILABLE("validated_network_available"),
    CAPTIVE_PORTAL_DETECTED("captive_portal_detected"),
    CAPTIVE_PORTAL_CLEARED("captive_portal_cleared"),
    NETWORK_LOST("network_lost"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    VPN_SELF_NETWORK_IGNORED("vpn_self_network_ignored"),
    MONITOR_PERMISSION_MISSING("monitor_permission_missing"),
    LOCATION_PERMISSION_MISSING("location_permission_missing"),
    CALLBACK_REGISTRATION_FAILED("callback_registration_failed");

    /**
     * Built once from values(), so entries follow declaration order. Reordering constants changes
     * that order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String code;

    AndroidRuntimeNetworkReason(final String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
