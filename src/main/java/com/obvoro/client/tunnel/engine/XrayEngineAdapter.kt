/*
 * Drives a MobileXrayRuntime from runtime bundles: prepare compiles a bundle into Xray config
 * JSON, start launches it, and later calls reprofile, verify or report on the running core.
 * preparedBundle and compiledConfig are the state every later call reads, so prepare must run
 * first; start and collectDiagnostics fail with an error otherwise. The adapter also keeps DNS
 * filtering failover state. checkDnsFiltering probes resolver groups, applyDnsFilteringHealth
 * moves the config between groups, and the chosen group index is carried into proof checks and
 * reprofiled configs.
 */
package com.obvoro.client.tunnel.engine

import com.obvoro.client.tunnel.config.CompiledXrayConfig
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.config.XrayConfigCompiling
import org.json.JSONException
import unnamed.MetricsLogger
import java.net.URISyntaxException

class XrayEngineAdapter(
    private val runtime: MobileXrayRuntime,
    private val compiler: XrayConfigCompiling,
    private val bootstrapResolver: BootstrapResolver,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : EngineAdapter {
    private var preparedBundle: ObvoroRuntimeBundle? = null
    private var compiledConfig: CompiledXrayConfig? = null
    private var lastErrorCode: String? = null

    override val supportsCoreSwap: Boolean
        get() = runtime.supportsCoreSwap

    override val supportsImmediateSnapshotAfterStart: Boolean
        get() = runtime !is DeferredPostStartSnapshotRuntime

    @Throws(URISyntaxException::class, JSONException::class)
    override fun prepare(bundle: ObvoroRuntimeBundle) {
        // This return drops the earlier bundle and config, so a later start fails as called before
        // prepare.
        if (bundle.usesAwgRoutingCore && !runtime.supportsAwgSmartCore) {
            MetricsLogger.log("android_awg_smart_core_unavailable")
            preparedBundle = null
            compiledConfig = null
            return
        }
        // Resolves the endpoint to an IP that is compiled into the config as its bootstrap
        // address.
        val endpointIp = EngineAdapterKt.selectBootstrapEndpointIp(bundle, bootstrapResolver)
        compiledConfig = compiler.compile(bundle, endpointIp)
        preparedBundle = bundle
        lastErrorCode = null
        // A fresh prepare resets DNS failover to the first resolver group and clears any pending
        // recovery.
        filteringGroupIndex = 0
        filteringAvailable = true
        recoveryCandidate = -1
        recoveryStreak = 0
    }

    override fun start() {
        val bundle = preparedBundle ?: error("XrayEngineAdapter.start called before prepare")
        val config = compiledConfig ?: error("XrayEngineAdapter.start called before compile")
        runtime.start(
            configJson = config.configJson,
            bootstrapEndpointIp = config.bootstrapEndpointIp,
            bundle = bundle,
        )
    }

    override fun verifyConnectedSessionProof(request: ConnectedSessionProofRequest): ConnectedSessionProofResult {
        val bundle = preparedBundle
            ?: return ConnectedSessionProofResult.failed(
                request = request,
                reason = ConnectedSessionProofFailureReason.TUNNEL_NOT_ESTABLISHED,
                observedAtMs = clock(),
            )
        // A proof for a session other than the prepared one fails as a probe failure without
        // reaching the runtime.
        if (bundle.sessionId != request.sessionId) {
            return ConnectedSessionProofResult.failed(
                request = request,
                reason = ConnectedSessionProofFailureReason.PROBE_FAILED,
                observedAtMs = clock(),
            )
        }
        // The runtime checks the proof against the DNS filtering group now in use rather than the
        // index stored in the bundle.
        return runtime.verifyConnectedSessionProof(
            request,
            bundle.copy(dns = bundle.dns.copy(filteringGroupIndex = filteringGroupIndex)),
        )
    }

    @Throws(Exception::class)
    override fun prepareRebuildKeepingTun(): Boolean = runtime.prepareRebuildKeepingTun()

    @Throws(URISyntaxException::class, JSONException::class)
    override fun reprofileKeepingTun(bundle: ObvoroRuntimeBundle) {
        val decision = decideXrayCoreSwap(preparedBundle, bundle)
        // Anything beyond a core-only change is logged and ignored, leaving the prepared bundle
        // and config as they were.
        if (decision != XrayCoreSwapDecision.CORE_ONLY) {
            MetricsLogger.log("core_swap_interface_changed")
            return
        }
        val endpointIp = EngineAdapterKt.selectBootstrapEndpointIp(bundle, bootstrapResolver)
        // The current filtering group carries over into the reprofiled config.
        val config = compiler.compile(
            bundle.copy(dns = bundle.dns.copy(filteringGroupIndex = filteringGroupIndex)),
            endpointIp,
        )
        runtime.reprofileKeepingTun(config.configJson, bundle)
        preparedBundle = bundle
        compiledConfig = config
        lastErrorCode = null
    }

    override fun stop() {
        runtime.stop()
    }

    override val protocol: String
        get() = preparedBundle?.protocol ?: "xray.reality"

    override fun collectDiagnostics(): EngineDiagnostics? {
        val bundle = preparedBundle ?: error("XrayEngineAdapter.collectDiagnostics called before prepare")
        val compiled = compiledConfig
        val snapshot = runtime.snapshot()
        val connectedSinceMs = snapshot.connectedSinceMs
        // Uptime stays 0 until the runtime reports a connection start time.
        val uptimeMs = if (connectedSinceMs != null) clock() - connectedSinceMs else 0L
        // Private profiles hide the bootstrap endpoint IP, and the runtime's own error code takes
        // precedence over the adapter's.
        return EngineDiagnostics(
            protocol = protocol,
            serverId = bundle.server.serverId,
            uptimeMs = uptimeMs,
            bytesIn = snapshot.bytesIn,
            bytesOut = snapshot.bytesOut,
            proxyBytesIn = snapshot.proxyBytesIn,
            proxyBytesOut = snapshot.proxyBytesOut,
            directBytesIn = snapshot.directBytesIn,
            directBytesOut = snapshot.directBytesOut,
            lastHandshakeAtMs = snapshot.lastHandshakeAtMs,
            awgPeerBytesIn = snapshot.awgPeerBytesIn,
            awgPeerBytesOut = snapshot.awgPeerBytesOut,
            bootstrapEndpointIp = compiled?.bootstrapEndpointIp.takeUnless { bundle.isPrivateProfile },
            lastErrorCode = runtime.lastErrorCode() ?: lastErrorCode,
            appliedNetworkSettings = runtime.appliedNetworkSettings(),
        )
    }

    override fun collectSnapshot(): EngineSnapshot {
        val runtimeSnapshot = runtime.snapshot()
        // Blocked-response counts come only from runtimes implementing ShieldDnsStatisticsSource;
        // a throwing call or a negative count yields null.
        val enrichedBlockedDnsResponses = (runtime as? ShieldDnsStatisticsSource)
            ?.let { source -> runCatching { source.blockedDnsResponses() }.getOrNull() }
            ?.takeIf { it >= 0L }
        // filteringDegraded is null without a filtering plan, and otherwise true while a fallback
        // group (index above 0) is in use.
        val dnsActive = preparedBundle
            ?.dns
            ?.filtering
            ?.let { filteringGroupIndex > 0 }
        // The snapshot is marked degraded whenever the last health report found no filtering group
        // available.
        return runtimeSnapshot.copy(
            degraded = runtimeSnapshot.degraded || !filteringAvailable,
            filteringDegraded = dnsActive,
            shieldBlockedResponses = enrichedBlockedDnsResponses,
        )
    }

    override fun checkDnsFiltering(): DnsFilteringHealth? {
        val bundle = preparedBundle ?: return null
        val plan = bundle.dns.filtering ?: return null
        // Groups are probed in order through the first secure server of each, so the lowest
        // healthy index wins; if all fail, the current index is reported as unavailable.
        plan.resolverGroups.forEachIndexed { index, resolver ->
            if (runtime.probeDnsResolver(resolver.secureServers.first())) {
                return DnsFilteringHealth(index, available = true)
            }
        }
        return DnsFilteringHealth(filteringGroupIndex, available = false)
    }

    @Throws(URISyntaxException::class, JSONException::class)
    override fun applyDnsFilteringHealth(health: DnsFilteringHealth) {
        val active = checkNotNull(preparedBundle)
        // Switching back to a higher-priority group needs three consecutive healthy probes.
        val candidateRecovery = health.available && health.groupIndex < filteringGroupIndex
        // Example: on group 2, a healthy report for group 0 sets candidate 0 with streak 1, and
        // two more such reports reach streak 3 and switch. Any other report resets the candidate,
        // and a healthy group with a higher index switches at once.
        if (candidateRecovery && health.groupIndex == recoveryCandidate) {
            recoveryStreak += 1
        } else {
            recoveryCandidate = if (candidateRecovery) health.groupIndex else -1
            recoveryStreak = if (candidateRecovery) 1 else 0
        }
        if (health.available && health.groupIndex != filteringGroupIndex &&
            (!candidateRecovery || recoveryStreak >= 3)
        ) {
            val updated = active.copy(dns = active.dns.copy(filteringGroupIndex = health.groupIndex))
            val currentConfig = checkNotNull(compiledConfig)
            // Recompiles with the stored bootstrap IP, so switching groups does not resolve the
            // endpoint again.
            val recompiled = compiler.compile(updated, currentConfig.bootstrapEndpointIp)
            runtime.reloadDnsConfig(recompiled.configJson)
            compiledConfig = recompiled
            filteringGroupIndex = health.groupIndex
            recoveryCandidate = -1
            recoveryStreak = 0
        }
        // Availability and error code follow every report, even when the group stays the same.
        filteringAvailable = health.available
        lastErrorCode = if (health.available) null else "dns_filtering_unavailable"
    }

    // Index into the plan's resolverGroups; 0 is the first group probed.
    private var filteringGroupIndex = 0
    private var filteringAvailable = true
    // -1 means no group is waiting for recovery.
    private var recoveryCandidate = -1
    private var recoveryStreak = 0
}
