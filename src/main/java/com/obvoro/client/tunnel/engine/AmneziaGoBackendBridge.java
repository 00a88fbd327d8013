/*
 * Operations on the Go tunnel runtime: ensureLoaded prepares it, and turnOn starts a tunnel on a
 * TUN fd and returns a handle that turnOff, getConfig and both socket getters take.
 */
package com.obvoro.client.tunnel.engine;

public interface AmneziaGoBackendBridge {
    void ensureLoaded() throws java.lang.NoSuchMethodException;
    int turnOn(String interfaceName, int tunFd, String configText) throws java.lang.NoSuchMethodException;
    void turnOff(int tunnelHandle) throws java.lang.NoSuchMethodException;
    String getConfig(int tunnelHandle) throws java.lang.NoSuchMethodException;
    int getSocketV4(int tunnelHandle) throws java.lang.NoSuchMethodException;
    int getSocketV6(int tunnelHandle) throws java.lang.NoSuchMethodException;
}
