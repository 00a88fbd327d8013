/*
 * Accepts each latest TunnelSnapshot so the tunnel notification can reflect it.
 */
package com.obvoro.client.tunnel;

public interface TunnelNotificationSink {
   void updateSnapshot(TunnelSnapshot snapshot);
}
