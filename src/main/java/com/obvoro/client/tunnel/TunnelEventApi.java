/*
 * Receives tunnel log lines, state snapshots and the time, in milliseconds, of a user-requested
 * disconnect.
 */
package com.obvoro.client.tunnel;

public interface TunnelEventApi {
   void onLogLine(String line);

   void onSnapshot(TunnelSnapshot snapshot);

   void onUserDisconnectRequested(long timestampMs);
}
