/*
 * Contract for a tunnel engine backend. start applies a config, stop tears it down and snapshot
 * reports state; applied network settings default to null.
 */
package com.obvoro.client.tunnel.engine;

import com.obvoro.client.tunnel.config.AwgBackendConfig;

import java.io.IOException;

public interface AmneziaBackend {
    void start(AwgBackendConfig config) throws IOException, java.lang.NoSuchMethodException;

    void stop();

    EngineSnapshot snapshot();

    default AppliedVpnNetworkSettings appliedNetworkSettings() {
        return null;
    }

    public static final class DefaultImpls {}
}
