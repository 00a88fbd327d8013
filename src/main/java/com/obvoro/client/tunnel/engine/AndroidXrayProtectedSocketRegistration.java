/*
 * Closeable registration handle whose getHasFailed reports false unless an implementation
 * overrides it.
 */
package com.obvoro.client.tunnel.engine;

public interface AndroidXrayProtectedSocketRegistration extends AutoCloseable {
    default boolean getHasFailed() {
        return false;
    }

    boolean isRegistered();
}
