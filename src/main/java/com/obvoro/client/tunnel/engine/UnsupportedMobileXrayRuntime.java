/*
 * MobileXrayRuntime for builds without an Xray core: start always throws IllegalStateException and
 * snapshot always returns the idle, all-zero state.
 */
package com.obvoro.client.tunnel.engine;

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle;

public final class UnsupportedMobileXrayRuntime implements MobileXrayRuntime {
    @Override
    public void start(String xrayJson, String bootstrapEndpointIp, ObvoroRuntimeBundle runtime) {
        throw new IllegalStateException("Android Xray runtime backend is not integrated in this build");
    }

    /**
     * Does nothing, so shutdown paths can call it even after a failed start.
     */
    @Override
    public void stop() {
    }

    @Override
    public EngineSnapshot snapshot() {
        return new EngineSnapshot(false, null, 0L, 0L, null, false, 0L, 0L, 0L, 0L, null, null, null, null, null, null);
    }
}
