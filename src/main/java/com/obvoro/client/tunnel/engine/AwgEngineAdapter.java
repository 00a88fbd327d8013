/*
 * Engine adapter for the "amneziawg" protocol: it turns a runtime bundle into an AwgBackendConfig
 * and drives an AmneziaBackend with that config. prepare must run first. It picks a bootstrap
 * endpoint IP through selectBootstrapEndpointIp, maps the config, and stores both the config and
 * the bundle. start and collectDiagnostics read that stored state and throw IllegalStateException
 * when it is missing, while stop and collectSnapshot pass straight through to the backend.
 * Diagnostics combine the backend snapshot with connection age measured by the injected clock.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.obvoro.client.tunnel.config.AwgBackendConfig;
import com.obvoro.client.tunnel.config.AwgConfigMapper;
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle;

import java.io.IOException;

import unnamed.ClockSource;
import unnamed.MetricsLogger;

public final class AwgEngineAdapter implements EngineAdapter {

    private final AmneziaBackend backend;

    /**
     * Set by prepare. It is null before prepare and after a bundle that uses the AWG routing core,
     * and start throws while it is null.
     */
    private AwgBackendConfig backendConfig;

    private final AwgConfigMapper configMapper;

    private final Function0 clock;

    /**
     * Bundle last accepted by prepare; collectDiagnostics needs it for the server id and the
     * private-profile check.
     */
    private ObvoroRuntimeBundle preparedBundle;

    private final String protocol;

    private final BootstrapResolver bootstrapResolver;
    /**
     * getSupportsImmediateSnapshotAfterStart always reports false for this adapter.
     */
    private final boolean supportsImmediateSnapshotAfterStart = false;

    /**
     * Static wall-clock helper; the adapter itself reads time only through the injected clock.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public AwgEngineAdapter(AmneziaBackend backend, AwgConfigMapper configMapper, BootstrapResolver bootstrapResolver, Function0 clock) {
        this.backend = backend;
        this.configMapper = configMapper;
        this.bootstrapResolver = bootstrapResolver;
        this.clock = clock;
        this.protocol = "amneziawg";
    }

    public AwgEngineAdapter(AmneziaBackend backend, AwgConfigMapper configMapper, BootstrapResolver bootstrapResolver, Function0 clock, int mask, DefaultConstructorMarker marker) {
        // When bit 8 of mask is set, the clock argument is replaced by a new ClockSource(4); the
        // other arguments pass through unchanged.
        this(backend, configMapper, bootstrapResolver, (mask & 8) != 0 ? new ClockSource(4) : clock);
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public String getProtocol() {
        return this.protocol;
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public void prepare(ObvoroRuntimeBundle bundle) {
        bundle.validateExecutionLane$obvoro_tunnel_release();
        // Bundles that use the AWG routing core are not handled here. prepare drops any earlier
        // config and bundle, so a later start fails as called before prepare.
        if (bundle.getUsesAwgRoutingCore()) {
            MetricsLogger.log("android_awg_smart_requires_routing_core");
            this.backendConfig = null;
            this.preparedBundle = null;
            return;
        }
        // If this throws BootstrapResolutionException, backendConfig and preparedBundle keep their
        // earlier values, because they are assigned only after selection and mapping succeed.
        String selectBootstrapEndpointIp = EngineAdapterKt.selectBootstrapEndpointIp(bundle, this.bootstrapResolver);
        this.backendConfig = this.configMapper.map(bundle, selectBootstrapEndpointIp);
        this.preparedBundle = bundle;
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public void start() throws IOException, NoSuchMethodException {
        AwgBackendConfig awgBackendConfig = this.backendConfig;
        if (awgBackendConfig == null) {
            throw new IllegalStateException("AwgEngineAdapter.start called before prepare");
        }
        // The backend receives the config from the last successful prepare, so repeated start
        // calls reuse the same config.
        this.backend.start(awgBackendConfig);
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public void stop() {
        this.backend.stop();
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public EngineSnapshot collectSnapshot() {
        return this.backend.snapshot();
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public boolean getSupportsImmediateSnapshotAfterStart() {
        return this.supportsImmediateSnapshotAfterStart;
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapter
    public EngineDiagnostics collectDiagnostics() {
        ObvoroRuntimeBundle obvoroRuntimeBundle = this.preparedBundle;
        if (obvoroRuntimeBundle == null) {
            throw new IllegalStateException("AwgEngineAdapter.collectDiagnostics called before prepare");
        }
        AwgBackendConfig awgBackendConfig = this.backendConfig;
        EngineSnapshot collectSnapshot = collectSnapshot();
        Long connectedSinceMs = collectSnapshot.getConnectedSinceMs();
        // Connection age is the clock value minus connectedSinceMs. For example, a clock of 10500
        // and a connectedSinceMs of 10000 give 500 ms; with no connection time the age is 0.
        long longValue = connectedSinceMs != null ? ((Number) this.clock.invoke()).longValue() - connectedSinceMs.longValue() : 0L;
        // The bootstrap endpoint IP is reported only for non-private profiles and only when a
        // config exists; the remaining unfilled fields are passed as null or 0.
        return new EngineDiagnostics(getProtocol(), obvoroRuntimeBundle.getServer().getServerId(), longValue, collectSnapshot.getBytesIn(), collectSnapshot.getBytesOut(), collectSnapshot.getLastHandshakeAtMs(), !obvoroRuntimeBundle.isPrivateProfile() ? awgBackendConfig != null ? awgBackendConfig.getBootstrapEndpointIp() : null : null, null, 0L, 0L, 0L, 0L, this.backend.appliedNetworkSettings(), null, null);
    }
}
