package com.obvoro.client.tunnel;

/**
 * Restarts the process hosting the tunnel.
 */
public abstract interface TunnelProcessRestarter {
   void restartTunnelProcess();
}
