/*
 * Chooses and builds the engine adapter for a runtime bundle. A bundle on the Xray routing core
 * gets an XrayEngineAdapter over the shared MobileXrayRuntime, with a fresh config compiler and a
 * geo rule-set verifier. Any other bundle with protocol "amneziawg" gets an AwgEngineAdapter over
 * the configured backend, and every remaining bundle is rejected. The resolver and clock held by
 * the factory are passed to each adapter it creates.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.obvoro.client.tunnel.config.AwgConfigMapper;
import com.obvoro.client.tunnel.config.GeoRuleSetFilesKt;
import com.obvoro.client.tunnel.config.ObvoroGeoRuleSets;
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle;
import com.obvoro.client.tunnel.config.XrayConfigCompiler;

import java.io.File;

import unnamed.ClockSource;
import unnamed.HexByteFormatter;
import unnamed.MetricsLogger;

public final class DefaultEngineAdapterFactory implements EngineAdapterFactory {

    private final AmneziaBackend awgBackend;

    private final BootstrapResolver bootstrapResolver;

    private final Function0 clock;

    /**
     * May be null; create then uses the fallback verifier.
     */
    private final File geoAssetDir;

    private final MobileXrayRuntime xrayRuntime;

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public DefaultEngineAdapterFactory(MobileXrayRuntime xrayRuntime, BootstrapResolver bootstrapResolver, Function0 clock, AmneziaBackend awgBackend, File geoAssetDir) {
        this.xrayRuntime = xrayRuntime;
        this.bootstrapResolver = bootstrapResolver;
        this.clock = clock;
        this.awgBackend = awgBackend;
        this.geoAssetDir = geoAssetDir;
    }

    /** The system resolver and clock, with the given geo asset directory and AmneziaWG backend. */
    public DefaultEngineAdapterFactory(MobileXrayRuntime xrayRuntime, File geoAssetDir, AmneziaBackend awgBackend) {
        // A mask of 6 sets bits 2 and 4, so the resolver becomes a SystemBootstrapResolver and the
        // clock a ClockSource(5); the backend and geo directory given here are kept.
        this(xrayRuntime, null, null, awgBackend, geoAssetDir, 6, null);
    }

    public DefaultEngineAdapterFactory(MobileXrayRuntime xrayRuntime, BootstrapResolver bootstrapResolver, Function0 clock, AmneziaBackend awgBackend, File geoAssetDir, int mask, DefaultConstructorMarker marker) {
        // Each mask bit replaces one argument: bit 2 the resolver, bit 4 the clock, bit 8 the
        // backend (with an UnsupportedAmneziaBackend) and bit 16 the geo directory (with null).
        this(xrayRuntime, (mask & 2) != 0 ? new SystemBootstrapResolver() : bootstrapResolver, (mask & 4) != 0 ? new ClockSource(5) : clock, (mask & 8) != 0 ? new UnsupportedAmneziaBackend() : awgBackend, (mask & 16) != 0 ? null : geoAssetDir);
    }

    @Override // com.obvoro.client.tunnel.engine.EngineAdapterFactory
    public EngineAdapter create(ObvoroRuntimeBundle bundle) {
        bundle.validateExecutionLane$obvoro_tunnel_release();
        if (bundle.getUsesXrayRoutingCore()) {
            // When the runtime lacks the AWG smart core, a bundle that needs both cores is refused
            // with null instead of an exception, so callers of create must handle a null adapter.
            if (bundle.getUsesAwgRoutingCore() && !this.xrayRuntime.getSupportsAwgSmartCore()) {
                MetricsLogger.log("android_awg_smart_core_unavailable");
                return null;
            }
            MobileXrayRuntime mobileXrayRuntime = this.xrayRuntime;
            File file = this.geoAssetDir;
            Function1 geoRuleSetVerifier;
            // Without a usable geo asset directory, fall back to the default verifier
            if (file == null || (geoRuleSetVerifier = GeoRuleSetFilesKt.geoRuleSetFilesVerifier(file)) == null) {
                geoRuleSetVerifier = new HexByteFormatter(18);
            }
            // A new compiler and adapter are built on each call, but every adapter shares this
            // factory's runtime instance.
            return new XrayEngineAdapter(mobileXrayRuntime, new XrayConfigCompiler(geoRuleSetVerifier), this.bootstrapResolver, this.clock);
        }
        // Reached only when the Xray routing core is not used; the protocol comparison is exact
        // and case-sensitive.
        if (Intrinsics.areEqual(bundle.getProtocol(), "amneziawg")) {
            return new AwgEngineAdapter(this.awgBackend, new AwgConfigMapper(), this.bootstrapResolver, this.clock);
        }
        // Any other protocol throws here, so an unsupported bundle fails at creation instead of at
        // start.
        throw new IllegalStateException("runtime_protocol_unsupported");
    }

    /**
     * Returns false for every input and never reads its argument.
     */
    public static boolean rejectGeoRuleSets(ObvoroGeoRuleSets geoRuleSets) {
        return false;
    }
}
