/*
 * Callback receiving tunnel log lines and each changed TunnelSnapshot.
 */
package com.obvoro.client.tunnel;

public interface TunnelServiceEventsCallback {
   void onLogLine(String line);

   void onSnapshotChanged(TunnelSnapshot snapshot);
}
