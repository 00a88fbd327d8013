/*
 * Registers a socket-protect callback and returns a registration handle for it.
 */
package com.obvoro.client.tunnel.engine;

public interface AndroidXrayProtectedSocketBinding {
    AndroidXrayProtectedSocketRegistration registerProtectCallback(AndroidXrayProtectedSocketCallback callback);
}
