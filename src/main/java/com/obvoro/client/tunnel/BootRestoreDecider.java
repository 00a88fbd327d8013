package com.obvoro.client.tunnel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class BootRestoreDecider {
    public static final BootRestoreDecider INSTANCE = new BootRestoreDecider();

    private BootRestoreDecider() {
    }

    /**
     * Restore needs a desired state of CONNECTED and a non-blank runtime bundle JSON.
     */
    public final boolean shouldRestore(final PersistedTunnelState state) {
        if (state.getDesiredState() != DesiredTunnelState.CONNECTED) {
            return false;
        }
        final String runtimeBundleJson = state.getRuntimeBundleJson();
        return runtimeBundleJson != null && !StringsKt.isBlank(runtimeBundleJson);
    }

    /**
     * Same checks as shouldRestore, preceded by an action filter. The first failing check decides
     * the reason code.
     */
    public final BootRestoreDecision decisionFor(
        final String action,
        final PersistedTunnelState state
    ) {
        if (
            !Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED") &&
            !Intrinsics.areEqual(action, "android.intent.action.MY_PACKAGE_REPLACED")
        ) {
            return new BootRestoreDecision(false, "unsupported_action");
        }
        if (state.getDesiredState() != DesiredTunnelState.CONNECTED) {
            return new BootRestoreDecision(false, "desired_state_not_connected");
        }
        final String runtimeBundleJson = state.getRuntimeBundleJson();
        if (runtimeBundleJson == null || StringsKt.isBlank(runtimeBundleJson)) {
            return new BootRestoreDecision(false, "runtime_bundle_missing");
        }
        return new BootRestoreDecision(true, "restore_desired_connected_state");
    }

    public final boolean shouldRestoreOnServiceStart(
        final String action,
        final boolean sessionExpired,
        final PersistedTunnelState state
    ) {
        if (sessionExpired) {
            return false;
        }
        // A null action passes this filter. Any other action must be one of the three listed.
        if (
            action != null &&
            !action.equals("com.obvoro.client.tunnel.action.RESTORE_DESIRED_STATE") &&
            !action.equals("com.obvoro.client.tunnel.action.START_FOREGROUND") &&
            !action.equals("android.net.VpnService")
        ) {
            return false;
        }
        return shouldRestore(state);
    }

    public final ServiceRestoreDecision serviceDecisionFor(
        final String action,
        final boolean sessionExpired,
        final PersistedTunnelState state,
        final boolean expectedSessionChecked,
        final Integer currentBootCount
    ) {
        // Nothing is restored until the expected session has been checked.
        if (
            !expectedSessionChecked ||
            !shouldRestoreOnServiceStart(action, sessionExpired, state)
        ) {
            return ServiceRestoreDecision.Skip;
        }
        // A restart without an action from a different boot does not restore the tunnel.
        if (
            action == null &&
            state.getConnectedBootCount() != null &&
            currentBootCount != null &&
            !Intrinsics.areEqual(state.getConnectedBootCount(), currentBootCount)
        ) {
            return ServiceRestoreDecision.Skip;
        }
        // A stored pause deadline restores the pause schedule instead of reconnecting.
        return (
            state.getPauseUntilEpochMs() != null ?
                ServiceRestoreDecision.RestorePauseSchedule :
                ServiceRestoreDecision.RestoreTunnel
        );
    }
}
