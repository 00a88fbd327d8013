/*
 * Converts the native engine state into the TunnelSnapshot used across the tunnel code. Each
 * engine state maps onto one TunnelPhase, for example running to connected and failed to error,
 * and an unmatched value yields null. Fields then pass through unchanged, except that filtering
 * degradation is kept only while connected or degraded. Error code and message are kept only in
 * problem phases. The fixed string os_lockdown is always passed in.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.SetsKt;
import unnamed.MetricsLogger;

public final class TunnelSnapshotNormalizer {
   public static final TunnelSnapshotNormalizer INSTANCE = new TunnelSnapshotNormalizer();

   private TunnelSnapshotNormalizer() {
   }

   public final TunnelSnapshot normalize(NativeTunnelState state) {
      TunnelPhase phase;
      // stopped maps to idle and resolving to resolvingRuntimeBundle; no engine state produces
      // installingProfile.
      switch (state.getEngineState()) {
         case stopped:
            phase = TunnelPhase.idle;
            break;
         case permissionRevoked:
            phase = TunnelPhase.permissionRequired;
            break;
         case resolving:
            phase = TunnelPhase.resolvingRuntimeBundle;
            break;
         case starting:
            phase = TunnelPhase.startingHost;
            break;
         case armingKillSwitch:
            phase = TunnelPhase.armingKillSwitch;
            break;
         case handshaking:
            phase = TunnelPhase.handshaking;
            break;
         case running:
            phase = TunnelPhase.connected;
            break;
         case degraded:
            phase = TunnelPhase.degraded;
            break;
         case reconnecting:
            phase = TunnelPhase.reconnecting;
            break;
         case disconnecting:
            phase = TunnelPhase.disconnecting;
            break;
         case blocked:
            phase = TunnelPhase.blocked;
            break;
         case failed:
            phase = TunnelPhase.error;
            break;
         default:
            MetricsLogger.noBranchMatched();
            return null;
      }

      boolean lockdownEnabled = state.getLockdownEnabled();
      // Error details are only reported for phases that represent a problem.
      boolean reportsError = SetsKt.setOf(TunnelPhase.permissionRequired, TunnelPhase.error, TunnelPhase.blocked, TunnelPhase.degraded, TunnelPhase.reconnecting).contains(phase);
      String protocol = state.getProtocol();
      String serverId = state.getServerId();
      String selectedProtocol = state.getSelectedProtocol();
      String routingMode = state.getRoutingMode();
      Long connectedSinceMs = state.getConnectedSinceMs();
      long bytesUp = state.getBytesUp();
      long bytesDown = state.getBytesDown();
      Long lastHandshakeAtMs = state.getLastHandshakeAtMs();
      boolean alwaysOnEnabled = state.getAlwaysOnEnabled();
      String killSwitchMode = state.getKillSwitchMode();
      Boolean strictDnsRequired = state.getStrictDnsRequired();
      Boolean strictDnsApplied = state.getStrictDnsApplied();
      String strictDnsProofId = state.getStrictDnsProofId();
      Boolean filteringDegraded = state.getFilteringDegraded();
      // Example: a reconnecting state with filteringDegraded true yields null here, while its
      // error code is kept, because reconnecting is one of the error-reporting phases.
      if (phase != TunnelPhase.connected && phase != TunnelPhase.degraded) {
         filteringDegraded = null;
      }

      String lastErrorCode = state.getLastErrorCode();
      if (!reportsError) {
         lastErrorCode = null;
      }

      String lastErrorMessage = state.getLastErrorMessage();
      if (!reportsError) {
         lastErrorMessage = null;
      }

      // lockdownEnabled fills both the 10th and 12th arguments. Positions 13, 19 and 24 through 28
      // are null, so fields the engine state does not supply start empty.
      return new TunnelSnapshot(phase, protocol, serverId, selectedProtocol, routingMode, connectedSinceMs, bytesUp, bytesDown, lastHandshakeAtMs, lockdownEnabled, alwaysOnEnabled, lockdownEnabled, null, strictDnsRequired, strictDnsApplied, strictDnsProofId, lastErrorCode, lastErrorMessage, null, state.getUserDisconnectEpochMs(), filteringDegraded, killSwitchMode, "os_lockdown", null, null, null, null, null);
   }
}
