/*
 * Control surface for an Xray core on Android: start and stop a loop on a TUN fd with a JSON
 * config, measure delay, and query traffic stats and telemetry, which default to empty strings.
 */
package com.obvoro.client.tunnel.engine;

import java.lang.reflect.InvocationTargetException;

import libv2ray.ProcessFinder;

public interface AndroidXrayCoreController {
    boolean isRunning();

    void startLoop(String configJson, int tunFd);

    void stopLoop();

    long measureDelay(String url);

    String queryAllOutboundTrafficStats();

    default String queryAWGTelemetry() { return ""; }

    default String queryWireGuardTelemetry() throws IllegalAccessException, java.lang.NoSuchMethodException, InvocationTargetException { return ""; }

    void registerProcessFinder(ProcessFinder processFinder);

    public static final class DefaultImpls {}
}
