/*
 * AmneziaBackend for builds without the AmneziaWG runtime: start always throws and snapshot always
 * reports an idle, all-zero state.
 */
package com.obvoro.client.tunnel.engine;

import com.obvoro.client.tunnel.config.AwgBackendConfig;

public final class UnsupportedAmneziaBackend implements AmneziaBackend {
    @Override
    public void start(AwgBackendConfig config) {
        throw new IllegalStateException("Android AmneziaWG runtime backend is not integrated in this build");
    }

    /**
     * Does nothing, so stopping after a failed start is harmless.
     */
    @Override
    public void stop() {
    }

    @Override
    public EngineSnapshot snapshot() {
        return new EngineSnapshot(false, null, 0L, 0L, null, false, 0L, 0L, 0L, 0L, null, null, null, null, null, null);
    }
}
