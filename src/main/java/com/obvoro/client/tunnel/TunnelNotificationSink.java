package com.obvoro.client.tunnel;

/**
 * Receives each new snapshot so the notification can reflect it.
 */
public abstract interface TunnelNotificationSink {
   void updateSnapshot(TunnelSnapshot snapshot);
}
