/*
 * Records the always-on and lockdown settings; strict mode counts as available only when both are
 * enabled.
 */
package com.obvoro.client.tunnel

data class TunnelPolicyStatus(
    val alwaysOnEnabled: Boolean = false,
    val lockdownEnabled: Boolean = false,
) {
    val strictModeAvailable: Boolean
        get() = alwaysOnEnabled && lockdownEnabled
}
