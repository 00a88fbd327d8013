/*
 * Decides whether a tap from the notification shade or the quick-settings tile may connect
 * directly, must disconnect, or must open the app. Every connect decision goes through
 * hasEligibleReusableProfile. That check requires a non-blank stored reusable bundle that passes
 * the validator at the given time and also parses. The notification and tile helpers add phase and
 * permission checks on top of it. The nowMs parameter is passed down each call so that callers and
 * tests can pin the clock used for validation.
 */
package com.obvoro.client.tunnel

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle

internal object TunnelShadeDirectConnectPolicy {
    fun hasEligibleReusableProfile(
        state: PersistedTunnelState,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val reusableBundleJson = state.reusableRuntimeBundleJson?.trim().orEmpty()
        if (reusableBundleJson.isEmpty()) {
            return false
        }

        // Validation runs before parsing and uses nowMs, so a bundle the validator rejects at this
        // moment is ineligible even if it would parse.
        if (RuntimeBundleValidator.INSTANCE.validate(reusableBundleJson, nowMs) is RuntimeBundleValidationResult.Invalid) {
            return false
        }

        // Any exception from parse, not only format errors, makes the profile ineligible instead
        // of propagating.
        return try {
            ObvoroRuntimeBundle.parse(reusableBundleJson)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A null snapshot, any phase other than idle, or missing permission yields connectInApp; shade
     * connect is offered only when all three conditions hold.
     */
    fun notificationConnectAction(
        snapshot: TunnelSnapshot?,
        state: PersistedTunnelState,
        permissionGranted: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): TunnelNotificationQuickAction =
        if (
            snapshot?.phase == TunnelPhase.idle &&
            permissionGranted &&
            hasEligibleReusableProfile(state, nowMs)
        ) {
            TunnelNotificationQuickAction.connectFromShade
        } else {
            TunnelNotificationQuickAction.connectInApp
        }

    /**
     * Uses the same conditions as notificationConnectAction, but the fallback opens the app
     * instead of returning an in-app connect action.
     */
    fun notificationPrimaryTap(
        snapshot: TunnelSnapshot?,
        state: PersistedTunnelState,
        permissionGranted: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): TunnelNotificationPrimaryTapTarget =
        if (
            snapshot?.phase == TunnelPhase.idle &&
            permissionGranted &&
            hasEligibleReusableProfile(state, nowMs)
        ) {
            TunnelNotificationPrimaryTapTarget.connectFromShade
        } else {
            TunnelNotificationPrimaryTapTarget.openApp
        }

    fun quickSettingsTap(
        state: PersistedTunnelState,
        permissionGranted: Boolean,
        snapshotPhase: TunnelPhase? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): TunnelQuickSettingsTapTarget {
        // With no live phase, persisted state decides. A desired CONNECTED state with a non-blank
        // runtime bundle counts as an active tunnel to disconnect; anything else falls through to
        // the connect check.
        if (snapshotPhase == null) {
            if (state.desiredState == DesiredTunnelState.CONNECTED && !state.runtimeBundleJson.isNullOrBlank()) {
                return TunnelQuickSettingsTapTarget.disconnect
            }
        } else {
            // Only idle falls through to the connect check. Disconnecting, error,
            // permissionRequired and blocked open the app, and every in-progress or live phase
            // maps to disconnect.
            when (snapshotPhase) {
                TunnelPhase.idle -> Unit
                TunnelPhase.disconnecting -> return TunnelQuickSettingsTapTarget.openApp
                TunnelPhase.error,
                TunnelPhase.permissionRequired,
                TunnelPhase.blocked -> return TunnelQuickSettingsTapTarget.openApp
                TunnelPhase.resolvingRuntimeBundle,
                TunnelPhase.installingProfile,
                TunnelPhase.startingHost,
                TunnelPhase.armingKillSwitch,
                TunnelPhase.handshaking,
                TunnelPhase.connected,
                TunnelPhase.degraded,
                TunnelPhase.reconnecting -> return TunnelQuickSettingsTapTarget.disconnect
            }
        }

        // Reached for idle, or for a null phase without an active persisted connection. For
        // example, permission granted plus an eligible reusable bundle gives connectFromShade;
        // anything else opens the app.
        return if (permissionGranted && hasEligibleReusableProfile(state, nowMs)) {
            TunnelQuickSettingsTapTarget.connectFromShade
        } else {
            TunnelQuickSettingsTapTarget.openApp
        }
    }

    /**
     * Evaluates the notification rule against a synthetic idle snapshot, so the answer depends
     * only on persisted state, permission and profile eligibility, not on the current phase. It is
     * true only when the desired state is DISCONNECTED and a shade reconnect would be offered.
     */
    fun shouldKeepDisconnectedNotificationAfterShadeDisconnect(
        state: PersistedTunnelState,
        permissionGranted: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean =
        state.desiredState == DesiredTunnelState.DISCONNECTED &&
            notificationConnectAction(
                snapshot = TunnelSnapshot(phase = TunnelPhase.idle),
                state = state,
                permissionGranted = permissionGranted,
                nowMs = nowMs,
            ) == TunnelNotificationQuickAction.connectFromShade
}
