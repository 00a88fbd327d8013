/*
 * Bundles six boolean flags for imports, stale session events, link, initial-network and Wi-Fi
 * access point changes, and captive portals into an immutable value with generated equality and
 * copy.
 */
package com.obvoro.client.tunnel.config

data class ObvoroRuntimeTransitionPolicy(
    val failClosedImports: Boolean,
    val ignoreStaleSessionEvents: Boolean,
    val reconnectOnLinkChange: Boolean,
    val reconnectOnInitialNetwork: Boolean,
    val reconnectOnWifiApChange: Boolean,
    val stopOnCaptivePortal: Boolean
) {
    companion object {
        /**
         * Builds a new instance with all six flags set to true; callers can relax single flags
         * through copy.
         */
        fun failClosed(): ObvoroRuntimeTransitionPolicy {
            return ObvoroRuntimeTransitionPolicy(
                failClosedImports = true,
                ignoreStaleSessionEvents = true,
                reconnectOnLinkChange = true,
                reconnectOnInitialNetwork = true,
                reconnectOnWifiApChange = true,
                stopOnCaptivePortal = true
            )
        }
    }
}
