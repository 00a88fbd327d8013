/*
 * AndroidXrayCoreController that forwards each call to one libv2ray CoreController, created at
 * construction with the logging callback handler. Loop control, running state, delay measurement,
 * telemetry and traffic queries, and process-finder registration pass straight through; only the
 * WireGuard telemetry query goes through reflection.
 */
package com.obvoro.client.tunnel.engine;

import java.lang.reflect.InvocationTargetException;

import libv2ray.CoreController;
import libv2ray.Libv2ray;
import libv2ray.ProcessFinder;

public final class Libv2rayCoreController implements AndroidXrayCoreController {
    /**
     * One native controller per instance, so startLoop, stopLoop and isRunning all act on the same
     * core.
     */
    private final CoreController delegate;

    public Libv2rayCoreController() {
        CoreController newCoreController = Libv2ray.newCoreController(LoggingCoreCallbackHandler.INSTANCE);
        this.delegate = newCoreController;
    }

    @Override
    public void startLoop(String configJson, int tunFd) {
        this.delegate.startLoop(configJson, tunFd);
    }

    @Override
    public void stopLoop() {
        this.delegate.stopLoop();
    }

    @Override
    public boolean isRunning() {
        return this.delegate.getIsRunning();
    }

    @Override
    public long measureDelay(String configJson) {
        return this.delegate.measureDelay(configJson);
    }

    @Override
    public String queryAWGTelemetry() {
        String queryAWGTelemetry = this.delegate.queryAWGTelemetry();
        return queryAWGTelemetry;
    }

    @Override
    public String queryAllOutboundTrafficStats() {
        String queryAllOutboundTrafficStats = this.delegate.queryAllOutboundTrafficStats();
        return queryAllOutboundTrafficStats;
    }

    @Override
    public String queryWireGuardTelemetry() throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Looked up by name at call time; a core without a public no-argument method of this name
        // makes getMethod throw NoSuchMethodException to the caller.
        Object invoke = this.delegate.getClass().getMethod("queryWireGuardTelemetry", new Class[0]).invoke(this.delegate, new Object[0]);
        // A null or non-String result becomes the empty string.
        String str = invoke instanceof String ? (String) invoke : null;
        if (str == null) {
            return "";
        }
        return str;
    }

    @Override
    public void registerProcessFinder(ProcessFinder finder) {
        this.delegate.registerProcessFinder(finder);
    }
}
