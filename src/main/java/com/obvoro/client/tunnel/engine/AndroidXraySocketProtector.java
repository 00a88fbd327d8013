/*
 * Single-method interface that takes a socket file descriptor and returns a boolean.
 */
package com.obvoro.client.tunnel.engine;

public interface AndroidXraySocketProtector {
    boolean protect(int socketFd);
}
