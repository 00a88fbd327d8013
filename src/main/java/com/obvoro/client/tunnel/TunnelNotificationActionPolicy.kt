/*
 * Picks which quick actions a VPN notification shows for a tunnel snapshot. A paused tunnel gets
 * resume. Active phases get disconnect, plus pause when the tunnel is connected and not under OS
 * lockdown. Every other case gets the caller-supplied connect action.
 */
package com.obvoro.client.tunnel

/**
 * Pure policy for the small set of user-facing VPN notification actions.
 */
internal object TunnelNotificationActionPolicy {
    const val PAUSE_MINUTES: Long = 15

    /**
     * Phases in which the tunnel counts as active, so disconnect is offered.
     */
    private val disconnectablePhases = setOf(
        TunnelPhase.resolvingRuntimeBundle,
        TunnelPhase.installingProfile,
        TunnelPhase.startingHost,
        TunnelPhase.armingKillSwitch,
        TunnelPhase.handshaking,
        TunnelPhase.connected,
        TunnelPhase.degraded,
        TunnelPhase.reconnecting,
    )

    fun actionsFor(
        snapshot: TunnelSnapshot?,
        routingMode: String? = null,
        connectAction: TunnelNotificationQuickAction = TunnelNotificationQuickAction.connectInApp,
    ): List<TunnelNotificationQuickAction> {
        val phase = snapshot?.phase
        // The paused check comes before the phase checks, so a paused snapshot gets only resume
        // whatever its phase.
        if (snapshot != null && TunnelPolicySupportKt.isPaused(snapshot)) {
            return listOf(TunnelNotificationQuickAction.resume)
        }
        // A null snapshot or a phase outside disconnectablePhases gets only connectAction.
        if (phase == null || phase !in disconnectablePhases) {
            return listOf(connectAction)
        }
        // Example: connected with reason "os_lockdown_active" gives [disconnect], connected
        // otherwise gives [disconnect, pause], and handshaking gives [disconnect].
        val showPause = phase == TunnelPhase.connected &&
            snapshot?.protectionReasonCode != "os_lockdown_active"
        return listOfNotNull(
            TunnelNotificationQuickAction.disconnect,
            if (showPause) TunnelNotificationQuickAction.pause else null,
        )
    }
}
