/*
 * AmneziaBackend that keeps no tunnel: start records the time from the injected clock, stop clears
 * it, and snapshot reports that time with zeroed counters.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.config.AwgBackendConfig;

public final class InMemoryAmneziaBackend implements AmneziaBackend {
    private final Function0 clock;
    /**
     * Null while stopped; every start overwrites it, so a second start resets the reported time.
     */
    private Long connectedSinceMs;

    public InMemoryAmneziaBackend(Function0 clock) {
        this.clock = clock;
    }

    @Override
    public void start(AwgBackendConfig config) {
        connectedSinceMs = (Long) this.clock.invoke();
    }

    @Override
    public void stop() {
        connectedSinceMs = null;
    }

    @Override
    public EngineSnapshot snapshot() {
        Long l = connectedSinceMs;
        if (l == null) {
            return new EngineSnapshot(false, null, 0L, 0L, null, false, 0L, 0L, 0L, 0L, null, null, null, null, null, null);
        }
        return new EngineSnapshot(false, l, 0L, 0L, l, false, 0L, 0L, 0L, 0L, null, null, null, null, null, null);
    }
}
