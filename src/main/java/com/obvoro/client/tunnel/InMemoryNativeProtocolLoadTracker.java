/*
 * Keeps the loaded protocol name in a plain, non-volatile field that starts null and lasts only as
 * long as this object.
 */
package com.obvoro.client.tunnel;

public final class InMemoryNativeProtocolLoadTracker implements NativeProtocolLoadTracker {
    private String loadedProtocol;

    public InMemoryNativeProtocolLoadTracker() {
    }

    @Override
    public String getLoadedProtocol() {
        return this.loadedProtocol;
    }

    @Override
    public void setLoadedProtocol(String loadedProtocol) {
        this.loadedProtocol = loadedProtocol;
    }
}
