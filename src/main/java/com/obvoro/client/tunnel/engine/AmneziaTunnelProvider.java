package com.obvoro.client.tunnel.engine;

import com.obvoro.client.tunnel.config.AwgBackendConfig;

import java.io.IOException;

public interface AmneziaTunnelProvider {
    /**
     * Returns a detached TUN fd; if turnOn then fails, the caller hands it back through
     * closeDetachedFd.
     */
    int establish(AwgBackendConfig config) throws IOException;

    void closeDetachedFd(int fd) throws IOException;

    /** Called when the tunnel stops or fails to start; does nothing by default. */
    default void closeUnderlyingNetworkUpdates() {}

    public static final class DefaultImpls {}
}
