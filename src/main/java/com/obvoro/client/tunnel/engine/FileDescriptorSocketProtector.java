/*
 * Single-method contract to protect the socket behind an int file descriptor, reporting success.
 */
package com.obvoro.client.tunnel.engine;

public interface FileDescriptorSocketProtector {
    boolean protect(int fd);
}
