/*
 * Snapshot helpers for the tunnel notification: whether any traffic has been counted, which phases
 * present traffic, and a key that identifies one connected session.
 */
package com.obvoro.client.tunnel;

public final class TunnelNotificationControllerKt {
   static final boolean hasTrafficCounters(TunnelSnapshot snapshot) {
      return snapshot.getBytesUp() > 0L || snapshot.getBytesDown() > 0L;
   }

   static final String notificationSessionKey(TunnelSnapshot snapshot) {
      Long connectedSince = snapshot.getConnectedSinceMs();
      if (connectedSince == null) {
         return null;
      } else {
         long connectedSinceMs = connectedSince;
         String candidate = snapshot.getProtocol();
         String protocol;
         if (candidate != null) {
            protocol = candidate;
         } else if ((candidate = snapshot.getSelectedProtocol()) != null) {
            protocol = candidate;
         } else {
            protocol = "unknown";
         }

         String serverId = snapshot.getServerId();
         if (serverId == null) {
            serverId = "unknown";
         }

         // Example: server eu-1, protocol null, selected protocol wg and connected since 1000 give
         // eu-1|wg|1000; the key changes whenever the server, protocol or connect time does.
         return serverId + '|' + protocol + '|' + connectedSinceMs;
      }
   }

   static final boolean supportsTrafficPresentation(TunnelPhase phase) {
      return phase == TunnelPhase.connected || phase == TunnelPhase.degraded;
   }
}
