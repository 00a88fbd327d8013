/*
 * Single-method callback that takes a socket file descriptor and returns a boolean.
 */
package com.obvoro.client.tunnel.engine;

public interface AndroidXrayProtectedSocketCallback {
    boolean protect(int socketFd);
}
