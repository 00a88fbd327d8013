package com.obvoro.client.tunnel;

/**
 * Single-method hook for restarting the tunnel process; how the restart happens is left to the
 * implementation.
 */
public interface TunnelProcessRestarter {
   void restartTunnelProcess();
}
