/*
 * Turns the tunnel snapshot plus session, access and pause inputs into one widget state. The
 * account checks run first: a missing session wins over no access, and no access wins over a
 * pause. Only after them does the snapshot's phase decide, and the last error code separates
 * waiting for the network from a real error.
 */
package com.obvoro.client.tunnel

object ObvoroWidgetStateMapper {
    /**
     * Error codes that make the reconnecting, blocked and error phases give
     * WaitingForNetwork(degraded = false) instead of Connecting or Error.
     */
    private val networkWaitCodes = setOf(
        "network_unavailable",
        "network_blocked",
    )

    fun map(
        snapshot: TunnelSnapshot?,
        hasSession: Boolean,
        pauseUntilEpochMs: Long? = snapshot?.pauseUntilEpochMs,
        hasSubscriptionAccess: Boolean? = null,
        serverLabel: String? = null,
    ): ObvoroWidgetState {
        if (!hasSession) return ObvoroWidgetState.SignedOut
        // Null access counts as unknown and blocks nothing.
        if (hasSubscriptionAccess == false) return ObvoroWidgetState.NoAccess
        if (pauseUntilEpochMs != null) return ObvoroWidgetState.Paused(pauseUntilEpochMs)

        return when (snapshot?.phase) {
            null,
            TunnelPhase.idle,
            TunnelPhase.permissionRequired,
            TunnelPhase.disconnecting,
            -> ObvoroWidgetState.Disconnected

            TunnelPhase.resolvingRuntimeBundle,
            TunnelPhase.installingProfile,
            TunnelPhase.startingHost,
            TunnelPhase.armingKillSwitch,
            TunnelPhase.handshaking,
            -> ObvoroWidgetState.Connecting

            // Pausing is offered only while lockdown is off; a connected snapshot with
            // lockdownEnabled true gives Connected(canPause = false).
            TunnelPhase.connected -> ObvoroWidgetState.Connected(
                locationLabel = serverLabel,
                canPause = !snapshot.lockdownEnabled,
            )

            TunnelPhase.degraded,
            -> ObvoroWidgetState.WaitingForNetwork(
                degraded = true,
                canPause = !snapshot.lockdownEnabled,
            )

            TunnelPhase.reconnecting -> if (snapshot.lastErrorCode in networkWaitCodes) {
                ObvoroWidgetState.WaitingForNetwork(degraded = false)
            } else {
                ObvoroWidgetState.Connecting
            }

            TunnelPhase.blocked,
            TunnelPhase.error,
            -> if (snapshot.lastErrorCode in networkWaitCodes) {
                ObvoroWidgetState.WaitingForNetwork(degraded = false)
            } else {
                ObvoroWidgetState.Error
            }
        }
    }
}
