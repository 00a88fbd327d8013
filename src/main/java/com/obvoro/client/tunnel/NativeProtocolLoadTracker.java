/*
 * Get-and-set contract for a single loaded-protocol string.
 */
package com.obvoro.client.tunnel;

public interface NativeProtocolLoadTracker {
    String getLoadedProtocol();

    void setLoadedProtocol(String loadedProtocol);
}
