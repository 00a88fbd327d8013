/*
 * MobileXrayRuntime that runs no core: start keeps the bootstrap endpoint IP and the clock's
 * current time, stop clears both, and snapshot reports only that time.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle;

public final class InMemoryXrayRuntime implements MobileXrayRuntime {
    private final Function0 clock;
    private Long connectedSinceMs;
    /**
     * Set by start and cleared by stop; snapshot does not include it.
     */
    private String bootstrapEndpointIp;

    public InMemoryXrayRuntime(Function0 clock) {
        this.clock = clock;
    }

    @Override
    public void start(String xrayJson, String bootstrapEndpointIp, ObvoroRuntimeBundle runtime) {
        this.bootstrapEndpointIp = bootstrapEndpointIp;
        connectedSinceMs = (Long) this.clock.invoke();
    }

    @Override
    public void stop() {
        connectedSinceMs = null;
        bootstrapEndpointIp = null;
    }

    @Override
    public EngineSnapshot snapshot() {
        Long l = connectedSinceMs;
        if (l == null) {
            return new EngineSnapshot(false, null, 0L, 0L, null, false, 0L, 0L, 0L, 0L, null, null, null, null, null, null);
        }
        // The start time fills both the second and fifth fields, while the leading flag stays
        // false even after start.
        return new EngineSnapshot(false, l, 0L, 0L, l, false, 0L, 0L, 0L, 0L, null, null, null, null, null, null);
    }
}
