/*
 * Keeps the loaded protocol name in one static volatile field, so every caller in the process
 * reads the latest value set; the field is null until first set.
 */
package com.obvoro.client.tunnel;

public final class ProcessNativeProtocolLoadTracker implements NativeProtocolLoadTracker {
    public static final ProcessNativeProtocolLoadTracker INSTANCE = new ProcessNativeProtocolLoadTracker();
    private static volatile String protocol;

    private ProcessNativeProtocolLoadTracker() {
    }

    @Override
    public String getLoadedProtocol() {
        return protocol;
    }

    @Override
    public void setLoadedProtocol(String str) {
        protocol = str;
    }
}
