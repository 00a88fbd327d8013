/*
 * TunnelProcessRestarter singleton whose restart does nothing but log a warning, so a caller that
 * relies on it never gets the tunnel process restarted.
 */
package com.obvoro.client.tunnel;

import android.util.Log;

public final class NoOpTunnelProcessRestarter implements TunnelProcessRestarter {

    private static final String TAG = "NoOpTunnelProcessRestarter";

    public static final NoOpTunnelProcessRestarter INSTANCE = new NoOpTunnelProcessRestarter();

    private NoOpTunnelProcessRestarter() {
    }

    @Override
    public void restartTunnelProcess() {
        Log.w(TAG, "restartTunnelProcess called on NoOp — tunnel will NOT restart. Ensure a real restarter is provided in production.");
    }
}
