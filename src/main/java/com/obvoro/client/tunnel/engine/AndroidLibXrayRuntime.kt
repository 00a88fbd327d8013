/*
 * Runs the libv2ray core behind an Android VpnService. start builds or receives a TUN descriptor,
 * registers a socket-protect callback and starts the core loop on that descriptor. Only once the
 * loop is running does it publish the controller, TUN, registration, bundle and zeroed traffic
 * totals into fields guarded by stateLock. Later calls (snapshot, DNS reload, core-only reprofile
 * and the two proof methods) read or swap that state under the same lock, folding raw per-outbound
 * core counters into running proxy and direct totals through advanceTrafficAccountingState.
 * prepareRebuildKeepingTun parks the open TUN so the next start can take it over, while stop tears
 * everything down. The top-level functions hold the pure pieces: stats parsing, counter folding,
 * host routing decisions, DNS server choice, probe-body checks, and building and checking raw DNS
 * A queries.
 */
package com.obvoro.client.tunnel.engine

import android.content.Context
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import com.obvoro.client.tunnel.TunnelLogger
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.redactSensitiveText
import go.Seq
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import libv2ray.Libv2ray
import libv2ray.ProcessFinder
import unnamed.DispatchingHandler

/**
 * The constructor lets tests swap the clock, protect binding, core controller factory, library
 * initialiser, interface builder and probe transport. When establishInterface is supplied, start
 * takes the TUN from it and records settings from appliedNetworkSettingsOverride, or from
 * computeXrayAppliedVpnNetworkSettings when the override is absent or returns null. On the
 * built-in path excludeSelfPackage must be false, and when it is true both proof methods fail with
 * EXCLUDED_UID_UNDERLAY.
 */
class AndroidLibXrayRuntime(
    private val vpnService: VpnService,
    private val appContext: Context = vpnService.applicationContext,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val protectedSocketBinding: AndroidXrayProtectedSocketBinding = Libv2rayProtectedSocketBinding(),
    private val newCoreController: () -> AndroidXrayCoreController = { Libv2rayCoreController() },
    private val initializeLibrary: (() -> Unit)? = null,
    private val establishInterface: ((ObvoroRuntimeBundle) -> ParcelFileDescriptor)? = null,
    private val protectedProbeTransport: AndroidXrayProtectedProbeTransport = CapturedTunAndroidXrayProtectedProbeTransport.INSTANCE,
    private val excludeSelfPackage: Boolean = false,
    /** Replaces the computed applied network settings when [establishInterface] is supplied. */
    private val appliedNetworkSettingsOverride: ((ObvoroRuntimeBundle) -> AppliedVpnNetworkSettings?)? = null,
) : MobileXrayRuntime, DeferredPostStartSnapshotRuntime {

    // Guards the session fields below. The proof methods hold it only briefly to read and re-check
    // state, and run their network probes outside it so slow fetches do not hold up snapshot, stop
    // or reloads.
    private val stateLock = Any()
    // Set only after the started loop reports running; null while stopped, while parked for a
    // rebuild, or after a failed start.
    private var coreController: AndroidXrayCoreController? = null
    private var protectedSocketRegistration: AndroidXrayProtectedSocketRegistration? = null
    // The TUN the running loop reads from; reloads restart the loop on this same descriptor
    // instead of establishing a new one.
    private var tunInterface: ParcelFileDescriptor? = null
    // Config of the last successful start or reload; reloadDnsConfig restores it if a new config
    // fails to start.
    private var activeConfigJson: String? = null
    private var activeBundle: ObvoroRuntimeBundle? = null
    // Wall time of the last successful start, kept across core reloads; snapshot treats null as no
    // tunnel.
    private var connectedSinceMs: Long? = null
    // Reset from the clock on every start and reload, so it marks when the current core loop
    // began; snapshot reports it as lastHandshakeAtMs.
    private var coreStartedAtMs: Long? = null
    // Running totals across the proxy and direct outbounds since the last start. The last counter
    // fields hold the previous raw core readings that the next delta is measured against.
    private var totalBytesIn = 0L
    private var totalBytesOut = 0L
    private var lastDownlinkCounter = 0L
    private var lastUplinkCounter = 0L

    /** Outbound tag counters, split between proxy and direct traffic. */
    private var proxyBytesIn = 0L
    private var proxyBytesOut = 0L
    private var directBytesIn = 0L
    private var directBytesOut = 0L
    // Previous raw per-outbound readings. advanceTrafficAccountingState subtracts these from the
    // next reading, so they must always move together with the byte totals above.
    private var lastProxyDownlinkCounter = 0L
    private var lastProxyUplinkCounter = 0L
    private var lastDirectDownlinkCounter = 0L
    private var lastDirectUplinkCounter = 0L

    // Throttle state for logAWGPeerSnapshot: the time and text of the last AWG peer line actually
    // written. Cleared on stop so a new session logs at once.
    private var lastAWGPeerLogAtMs: Long? = null
    private var lastAWGPeerLogMessage: String? = null
    // Set by the establish step of start and cleared by stopLocked; the session proof fails when
    // these settings lack effective DNS server routing.
    private var lastAppliedNetworkSettings: AppliedVpnNetworkSettings? = null
    // Tracks the underlying networks announced to the VPN builder; replaced each time
    // establishTunInterface builds a TUN, and closed by stopLocked.
    private var underlyingNetworkSession: AndroidUnderlyingNetworkSession? = null
    // A TUN descriptor parked by prepareRebuildKeepingTun. The next start shields it from its own
    // stopLocked and closes it once a different descriptor has been established.
    private var rebuildGuard: ParcelFileDescriptor? = null

    // Copies a TrafficAccountingState back into the fields, the inverse of
    // currentTrafficAccountingState. Callers read, advance, then write back, all while holding
    // stateLock.
    private fun applyTrafficAccountingState(state: TrafficAccountingState) {
        totalBytesIn = state.totalBytesIn
        totalBytesOut = state.totalBytesOut
        lastDownlinkCounter = state.lastDownlinkCounter
        lastUplinkCounter = state.lastUplinkCounter
        proxyBytesIn = state.proxyBytesIn
        proxyBytesOut = state.proxyBytesOut
        directBytesIn = state.directBytesIn
        directBytesOut = state.directBytesOut
        lastProxyDownlinkCounter = state.lastProxyDownlinkCounter
        lastProxyUplinkCounter = state.lastProxyUplinkCounter
        lastDirectDownlinkCounter = state.lastDirectDownlinkCounter
        lastDirectUplinkCounter = state.lastDirectUplinkCounter
    }

    // Repeats the route and DNS planning of establishTunInterface without touching a
    // VpnService.Builder. It serves the start path where establishInterface builds the TUN
    // elsewhere but the runtime still needs settings to check and report.
    private fun computeXrayAppliedVpnNetworkSettings(bundle: ObvoroRuntimeBundle): AppliedVpnNetworkSettings {
        // Blank allowedIps entries are dropped; an empty result routes everything through
        // DEFAULT_ROUTES.
        val routes =
            (bundle.routing.allowedIps.map { it.trim() }.filter { it.isNotEmpty() }).ifEmpty { DEFAULT_ROUTES }
        // On API 33 and up the plan bypasses LAN and local networks and the DNS route workaround
        // flag is enabled; older releases get neither.
        val includeLoopbackDefaultRoutes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val legacyRoutePlan =
            planVpnRoutesForLocalBypass(
                includedRoutes = routes,
                allowExplicitNetworkHosts = bundle.routing.allowLan,
                bypassLanAndLocalNetworks = includeLoopbackDefaultRoutes,
            )
        // familyBits 32 marks IPv4 routes and 128 marks IPv6; the DNS server choice only offers
        // resolvers whose family is routed.
        val hasIpv4 = legacyRoutePlan.includedRoutes.any { it.familyBits == 32 }
        val hasIpv6 = legacyRoutePlan.includedRoutes.any { it.familyBits == 128 }
        val builderDnsServers = selectVpnBuilderDnsServers(bundle, hasIpv4, hasIpv6)
        // Explicit host entries for DNS routes are needed when filtering is on, or when the
        // brand-based workaround check returns true for Build.BRAND and Build.MANUFACTURER.
        val dnsAnswerRouteProtectionRequired =
            bundle.dns.filtering != null ||
                shouldApplySamsungDnsServerRouteWorkaround(
                    primaryDns = Build.BRAND,
                    secondaryDns = Build.MANUFACTURER,
                )
        // Private profiles get no DNS workaround routes; other profiles get routes for the chosen
        // DNS servers, computed against the legacy plan.
        val dnsRouteWorkaroundRoutes =
            if (bundle.isPrivateProfile) {
                emptyList()
            } else {
                dnsServerRouteWorkaroundRoutesForAndroidVpnBuilder(
                    dnsServers = builderDnsServers,
                    allowExplicitNetworkHosts = dnsAnswerRouteProtectionRequired,
                    policyPlan = legacyRoutePlan,
                )
            }
        // The final plan is the legacy plan passed through withoutExactHostExclusionsFor with the
        // workaround routes, and those routes go into the settings as diagnostics-only overrides.
        val finalRoutePlan =
            legacyRoutePlan.withoutExactHostExclusionsFor(dnsRouteWorkaroundRoutes)
        return appliedVpnNetworkSettingsFrom(
            routePlan = finalRoutePlan,
            dnsServers = builderDnsServers,
            dnsServerRouteWorkaroundEnabled = includeLoopbackDefaultRoutes,
            diagnosticsOnlyOverrides = dnsRouteWorkaroundRoutes,
        )
    }

    // Snapshots all twelve accounting fields so that advanceTrafficAccountingState works on an
    // immutable value and the result can be compared before writing back.
    private fun currentTrafficAccountingState(): TrafficAccountingState =
        TrafficAccountingState(
            totalBytesIn = totalBytesIn,
            totalBytesOut = totalBytesOut,
            lastDownlinkCounter = lastDownlinkCounter,
            lastUplinkCounter = lastUplinkCounter,
            proxyBytesIn = proxyBytesIn,
            proxyBytesOut = proxyBytesOut,
            directBytesIn = directBytesIn,
            directBytesOut = directBytesOut,
            lastProxyDownlinkCounter = lastProxyDownlinkCounter,
            lastProxyUplinkCounter = lastProxyUplinkCounter,
            lastDirectDownlinkCounter = lastDirectDownlinkCounter,
            lastDirectUplinkCounter = lastDirectUplinkCounter,
        )

    // Initialises the native core once per process. The volatile flag gives a lock-free fast path,
    // and the second check under initLock stops two runtimes from initialising at the same time.
    private fun ensureLibInitialized() {
        if (initialized) {
            return
        }
        synchronized(initLock) {
            if (!initialized) {
                // Seq receives the app context first; the core environment is then set up with
                // filesDir as the asset directory and the persistent XUDP base key.
                Seq.setContext(appContext)
                val assetDir = appContext.filesDir.absolutePath
                Libv2ray.initCoreEnv(assetDir, loadOrCreateXudpBaseKey(appContext))
                initialized = true
            }
        }
    }

    // Delegates to the host capability check; start refuses an AWG routing bundle when this is
    // false.
    override val supportsAwgSmartCore: Boolean
        get() = AndroidXrayHostCapabilities.INSTANCE.supportsAwgSmartCore
    override val supportsCoreSwap: Boolean
        get() = true
    // Reports an error code only for a failed socket-protect registration; every other case
    // returns null.
    override fun lastErrorCode(): String? = synchronized(stateLock) {
        protectedSocketRegistration?.takeIf { it.hasFailed }?.let { "android_xray_socket_protect_failed" }
    }

    override fun appliedNetworkSettings(): AppliedVpnNetworkSettings? = synchronized(stateLock) {
        lastAppliedNetworkSettings
    }

    // Tears down the core and the protect registration but keeps the TUN open in rebuildGuard. It
    // returns false when there is no TUN to keep and true when one is already parked, so a second
    // call changes nothing.
    override fun prepareRebuildKeepingTun(): Boolean = synchronized(stateLock) {
        if (rebuildGuard != null) return true
        val descriptor = tunInterface ?: return false
        // The loop is stopped before the protect registration it uses is closed.
        coreController?.stopLoop()
        val socketRegistration = protectedSocketRegistration
        socketRegistration?.close()
        coreController = null
        protectedSocketRegistration = null
        tunInterface = null
        // Keeps the TUN descriptor open until the next start takes it over.
        rebuildGuard = descriptor
        // connectedSinceMs, the traffic totals, the applied settings and the underlying network
        // session are left as they are here; the next start's stopLocked resets them.
        activeConfigJson = null
        activeBundle = null
        coreStartedAtMs = null
        true
    }

    // Checks a resolver through the running core's delay measurement. It returns false when no
    // core is running, when the measurement throws, or when the measurement returns a negative
    // delay.
    override fun probeDnsResolver(server: String): Boolean {
        val controller =
            synchronized(stateLock) { coreController?.takeIf { it.isRunning } } ?: return false
        // A fixed, pre-encoded dns query parameter is appended to the server; any result of zero
        // or more counts as reachable.
        return runCatching { controller.measureDelay(server + "?dns=AAABAAABAAAAAAAAB2V4YW1wbGUDY29tAAABAAE") >= 0L }
            .getOrDefault(false)
    }
    // Restarts the core with a new config on the same TUN, holding stateLock throughout. It
    // requires an active config and throws if none is set.
    override fun reloadDnsConfig(configJson: String) {
        synchronized(stateLock) {
            val previous = requireNotNull(activeConfigJson)
            try {
                reloadCoreKeepingTun(configJson)
            } catch (error: Exception) {
                // On failure the previous config is restarted, and any error from that attempt is
                // swallowed. The original failure is then rethrown, wrapped under
                // dns_filtering_reload_failed.
                runCatching { reloadCoreKeepingTun(previous) }
                throw IllegalStateException("dns_filtering_reload_failed", error)
            }
        }
    }

    // A profile change is applied as a core restart only when decideXrayCoreSwap returns
    // CORE_ONLY. Anything else throws core_swap_interface_changed before the core is touched.
    override fun reprofileKeepingTun(configJson: String, bundle: ObvoroRuntimeBundle) {
        synchronized(stateLock) {
            if (decideXrayCoreSwap(activeBundle, bundle) != XrayCoreSwapDecision.CORE_ONLY) {
                throw IllegalStateException("core_swap_interface_changed")
            }
            reloadCoreKeepingTun(configJson)
            // activeBundle is updated only after the reload has succeeded, so a failed swap leaves
            // the old bundle in place.
            activeBundle = bundle
        }
    }

    // Returns an empty snapshot unless a core is running and a session time is set. Otherwise it
    // first folds the latest counters into the totals, so the reported bytes are current.
    override fun snapshot(): EngineSnapshot = synchronized(stateLock) {
        val controller = coreController
        val sessionStartedAtMs = connectedSinceMs
        if (controller == null || sessionStartedAtMs == null || !controller.isRunning) {
            return EngineSnapshot()
        }
        val accountingState = currentTrafficAccountingState()
        // Fields are written only when advancing changed something; for example, readings equal to
        // the last counters leave the state untouched.
        val nextTrafficState = advanceTrafficAccountingState(accountingState, queryTrafficCounters(controller))
        if (nextTrafficState != accountingState) {
            applyTrafficAccountingState(nextTrafficState)
        }
        // A failed protect callback marks the snapshot degraded while the tunnel is still reported
        // as established.
        val socketProtectFailed = protectedSocketRegistration?.hasFailed == true
        val baseSnapshot =
            EngineSnapshot(
                tunnelEstablished = true,
                connectedSinceMs = sessionStartedAtMs,
                bytesIn = totalBytesIn,
                bytesOut = totalBytesOut,
                lastHandshakeAtMs = coreStartedAtMs,
                degraded = socketProtectFailed,
                proxyBytesIn = proxyBytesIn,
                proxyBytesOut = proxyBytesOut,
                directBytesIn = directBytesIn,
                directBytesOut = directBytesOut,
            )
        // Private WireGuard profiles and AWG routing cores add protocol telemetry. A telemetry
        // query that throws is passed on as null, and the snapshot is still returned.
        if (activeBundle?.isPrivateProfile == true && activeBundle?.protocol == "wireguard") {
            return applyAndroidPrivateWireGuardTelemetry(
                snapshot = baseSnapshot,
                nativeSnapshot = runCatching { controller.queryWireGuardTelemetry() }.getOrNull(),
            )
        }
        // Only AWG snapshots are logged, and logAWGPeerSnapshot throttles them.
        if (activeBundle?.usesAwgRoutingCore == true) {
            return baseSnapshot.applyAndroidAWGPeerTelemetry(
                runCatching { controller.queryAWGTelemetry() }.getOrNull(),
            ).also(::logAWGPeerSnapshot)
        }
        baseSnapshot
    }

    // Starts a session in this order: stop any previous session, check AWG support, initialise the
    // library, register the protect callback, establish the TUN and start the loop. The new state
    // is published only after both running checks pass. On failure everything acquired here is
    // released, except that a parked rebuild descriptor is kept.
    override fun start(
        configJson: String,
        serverId: String,
        bundle: ObvoroRuntimeBundle,
    ) {
        synchronized(stateLock) {
            // rebuildGuard is nulled around stopLocked because stopLocked closes it; restoring it
            // afterwards lets this start take over the parked TUN.
            val preservedRebuildGuard = rebuildGuard
            rebuildGuard = null
            stopLocked()
            rebuildGuard = preservedRebuildGuard
            // This check runs before any resource is acquired, so a refusal needs no cleanup.
            if (bundle.usesAwgRoutingCore && supportsAwgSmartCore.not()) {
                throw IllegalStateException("android_awg_smart_core_unavailable")
            }
            // A supplied initializeLibrary replaces ensureLibInitialized entirely, because invoke
            // returns Unit and the elvis branch then never runs.
            initializeLibrary?.invoke() ?: ensureLibInitialized()
            var startingController: AndroidXrayCoreController? = null
            var socketRegistration: AndroidXrayProtectedSocketRegistration? = null
            var descriptor: ParcelFileDescriptor? = null
            try {
                // Registration throws when it does not take effect, so the later steps start with
                // a registered protect callback.
                socketRegistration =
                    registerRequiredAndroidXrayProtectedSocketBinding(
                        binding = protectedSocketBinding,
                        protectSocket = DispatchingHandler(1, this),
                    )
                val establishedInterface =
                    if (establishInterface == null) {
                        // The built-in builder never excludes this app, so a runtime configured to
                        // exclude itself fails here.
                        check(!excludeSelfPackage) { "android_xray_self_package_exclusion_forbidden" }
                        establishTunInterface(bundle, excludeThisApp = false)
                    } else {
                        // An override that returns null falls back to the computed settings.
                        val appliedSettings =
                            appliedNetworkSettingsOverride?.invoke(bundle)
                                ?: computeXrayAppliedVpnNetworkSettings(bundle)
                        // This is the same DNS routing requirement as in establishTunInterface:
                        // only a private profile with no DNS servers may skip it.
                        check(
                            (bundle.isPrivateProfile && bundle.dns.servers.isEmpty()) ||
                                appliedSettings.hasEffectiveDnsServerRouting()
                        ) {
                            "Android VPN effective DNS server route missing"
                        }
                        // Settings are recorded only after establishInterface has returned a
                        // descriptor.
                        establishInterface.invoke(bundle).also { lastAppliedNetworkSettings = appliedSettings }
                    }
                descriptor = establishedInterface
                // The comparison is by identity. If the interface builder returned the parked
                // descriptor itself, it is not closed; otherwise the old descriptor is closed and
                // any close error is ignored.
                if (rebuildGuard != null && rebuildGuard !== establishedInterface) {
                    runCatching { rebuildGuard?.close() }
                }
                // From here the local descriptor owns the TUN, so a later failure handles it in
                // the catch block.
                rebuildGuard = null
                // startingController is a nullable var, so the process-finder callback and the
                // loop start use safe calls on it.
                startingController = newCoreController()
                registerAndroidXrayProcessFinderIfSupported(appContext = appContext) { finder ->
                    startingController?.registerProcessFinder(finder)
                }
                // The time is taken before startLoop, so connectedSinceMs and coreStartedAtMs
                // cover the whole start.
                val observedConnectedSinceMs = clock()
                startingController?.startLoop(
                    configJson,
                    establishedInterface.fd,
                )
                // Both checks run after startLoop, so a protect failure during the loop start
                // fails the whole start.
                check(!socketRegistration.hasFailed) { "android_xray_socket_protect_failed" }
                check(startingController?.isRunning == true) { "libv2ray failed to enter running state" }
                // Fields are published only now, so a failure above never leaves a half-started
                // session visible to snapshot or the proofs.
                coreController = startingController
                tunInterface = establishedInterface
                protectedSocketRegistration = socketRegistration
                // Nulling the local hands ownership to the field, so the catch block cannot close
                // the published registration.
                socketRegistration = null
                connectedSinceMs = observedConnectedSinceMs
                activeConfigJson = configJson
                activeBundle = bundle
                coreStartedAtMs = observedConnectedSinceMs
                // Counters start from zero on every start, including a start that took over a
                // parked TUN.
                totalBytesIn = 0L
                totalBytesOut = 0L
                lastDownlinkCounter = 0L
                lastUplinkCounter = 0L
                proxyBytesIn = 0L
                proxyBytesOut = 0L
                directBytesIn = 0L
                directBytesOut = 0L
                lastProxyDownlinkCounter = 0L
                lastProxyUplinkCounter = 0L
                lastDirectDownlinkCounter = 0L
                lastDirectUplinkCounter = 0L
            } catch (error: Throwable) {
                // Cleanup runs in reverse order of acquisition, and each step is guarded so that
                // one failure does not skip the rest.
                runCatching { startingController?.stopLoop() }
                // When a rebuild descriptor was parked, the newly established descriptor becomes
                // the guard instead of being closed. If the failure came before establishment,
                // descriptor is null and the restored guard stays.
                if (preservedRebuildGuard != null) {
                    descriptor?.let { rebuildGuard = it }
                } else {
                    runCatching { descriptor?.close() }
                }
                socketRegistration?.let { registration ->
                    runCatching { registration.close() }
                }
                // Without a rebuild, the network session and applied settings made by this attempt
                // are dropped as well.
                if (preservedRebuildGuard == null) {
                    runCatching { underlyingNetworkSession?.close() }
                    underlyingNetworkSession = null
                    lastAppliedNetworkSettings = null
                }
                if (error is Exception) {
                    // Private profiles get a fixed message with no cause attached. Other profiles
                    // get the server id and a redacted error message, with the cause kept.
                    if (bundle.isPrivateProfile) {
                        throw IllegalStateException("private_profile_engine_start_failed")
                    }
                    throw IllegalStateException(
                        "libv2ray start failed for ${bundle.server.serverId}: ${(error.message ?: "unknown").redactSensitiveText()}",
                        error,
                    )
                }
                // Errors that are not Exceptions are rethrown unchanged after cleanup.
                throw error
            }
        }
    }

    // Restarts the loop with configJson on the existing TUN. It requires a running session and a
    // registered, unfailed protect registration both before and after the restart, and throws
    // otherwise. Callers hold stateLock.
    private fun reloadCoreKeepingTun(configJson: String) {
        val controller = requireNotNull(coreController)
        val descriptor = requireNotNull(tunInterface)
        val registration = requireNotNull(protectedSocketRegistration)
        check(registration.isRegistered && !registration.hasFailed) { "android_xray_socket_protect_failed" }
        // Counters are folded in before stopLoop, so traffic counted by the old loop reaches the
        // totals before the restart.
        if (controller.isRunning) {
            val nextTrafficState = advanceTrafficAccountingState(currentTrafficAccountingState(), queryTrafficCounters(controller))
            applyTrafficAccountingState(nextTrafficState)
        }
        controller.stopLoop()
        controller.startLoop(configJson, descriptor.fd)
        check(controller.isRunning) { "core_swap_start_failed" }
        check(registration.isRegistered && !registration.hasFailed) { "android_xray_socket_protect_failed" }
        activeConfigJson = configJson
        // connectedSinceMs is left alone; only the core epoch moves.
        coreStartedAtMs = clock()
    }

    // Asks each candidate resolver for host through the probe transport and succeeds on the first
    // one that answers; only the applied settings are read under stateLock.
    private fun verifyActiveProtectedDnsAnswer(
        bundle: ObvoroRuntimeBundle,
        host: String,
        timeoutMs: Int,
    ): Boolean {
        val filtering = bundle.dns.filtering
        val appliedDnsServers =
            synchronized(stateLock) {
                lastAppliedNetworkSettings?.dnsServers ?: emptyList()
            }
        // The order is: the filtering address, then the applied builder servers, then the bundle's
        // plain servers, skipping entries containing ://. The filtering address is added as a last
        // resort when all of these are empty. distinct keeps the first position of each duplicate.
        val resolvers =
            buildList {
                if (filtering != null) {
                    add("10.0.0.1")
                }
                addAll(appliedDnsServers)
                addAll(
                    bundle.dns.servers.filterNot {
                        it.contains("://")
                    },
                )
                if (isEmpty()) {
                    add("10.0.0.1")
                }
            }.distinct()
        if (resolvers.isEmpty()) {
            return false
        }
        // A resolver that throws counts as failed; any stops at the first true.
        return resolvers.any { resolver ->
            runCatching { protectedProbeTransport.queryProtectedDns(resolver, host, timeoutMs) }
                .getOrDefault(false)
        }
    }

    // Proves the current session carries traffic through the proxy. First come state checks under
    // the lock, then a DNS answer and an HTTPS probe outside it, then a second locked check that
    // the same core still runs, which compares the proxy byte totals against the baseline.
    // Failures are returned as a result with a reason rather than thrown.
    override fun verifyConnectedSessionProof(
        request: ConnectedSessionProofRequest,
        bundle: ObvoroRuntimeBundle,
    ): ConnectedSessionProofResult {
        // The timeout is bounded to 500 to 15000 ms; for example, 100 becomes 500 and 60000
        // becomes 15000.
        val timeoutMs = request.timeoutMs.coerceIn(500L, 15_000L).toInt()
        val controller: AndroidXrayCoreController
        val baselineProxyBytesIn: Long
        val baselineProxyBytesOut: Long
        synchronized(stateLock) {
            val activeCoreController = coreController
            val descriptor = tunInterface
            val registration = protectedSocketRegistration
            val currentBundle = activeBundle
            // Both the request and the passed bundle must name the active session, so a proof for
            // an older session fails as TUNNEL_NOT_ESTABLISHED.
            if (
                activeCoreController == null ||
                    descriptor == null ||
                    !activeCoreController.isRunning ||
                    currentBundle == null ||
                    currentBundle.sessionId != request.sessionId ||
                    currentBundle.sessionId != bundle.sessionId
            ) {
                return ConnectedSessionProofResult.failed(
                    request,
                    ConnectedSessionProofFailureReason.TUNNEL_NOT_ESTABLISHED,
                    clock(),
                )
            }
            // A missing, unregistered or failed protect registration ends as
            // PROTECTION_NOT_APPLIED.
            if (registration == null || !registration.isRegistered || registration.hasFailed) {
                return ConnectedSessionProofResult.failed(
                    request,
                    ConnectedSessionProofFailureReason.PROTECTION_NOT_APPLIED,
                    clock(),
                )
            }
            // The app rule set is resolved with this package, so the checks below can see whether
            // the app itself is left out.
            val exclusions =
                resolveAndroidAppRuleSet(
                    bundle.routing,
                    appContext.packageName,
                    includeSelfPackage = excludeSelfPackage,
                )
            // A self-excluding runtime or an invalid rule set fails at once. An explicit disallow
            // of this package, compared without case, fails the same way below.
            if (excludeSelfPackage || exclusions.invalidReasonCode != null) {
                return ConnectedSessionProofResult.failed(
                    request,
                    ConnectedSessionProofFailureReason.EXCLUDED_UID_UNDERLAY,
                    clock(),
                )
            }
            if (exclusions.disallowedPackages.any { disallowed ->
                    disallowed.equals(appContext.packageName, ignoreCase = true)
                }
            ) {
                return ConnectedSessionProofResult.failed(
                    request,
                    ConnectedSessionProofFailureReason.EXCLUDED_UID_UNDERLAY,
                    clock(),
                )
            }
            // Only an explicit false fails here; null settings pass this check.
            if (lastAppliedNetworkSettings?.hasEffectiveDnsServerRouting() == false) {
                return ConnectedSessionProofResult.failed(
                    request,
                    ConnectedSessionProofFailureReason.DNS_ANSWER_UNVERIFIED,
                    clock(),
                )
            }
            // The baseline proxy totals are taken after folding fresh counters, so the later delta
            // holds only traffic seen during the probes.
            controller = activeCoreController
            val accountingState = currentTrafficAccountingState()
            applyTrafficAccountingState(advanceTrafficAccountingState(accountingState, queryTrafficCounters(controller)))
            baselineProxyBytesIn = proxyBytesIn
            baselineProxyBytesOut = proxyBytesOut
        }

        // Only probe URLs whose host is routed through the proxy are kept. protectedProbe is true
        // here, so forced probe hosts count as proxied; an empty result ends as
        // DIRECT_ROUTE_TARGET.
        val probeTargets =
            ANDROID_XRAY_PROTECTED_PROBE_URLS.filter { rawUrl ->
                val host = runCatching { URI(rawUrl).host }.getOrNull().orEmpty()
                isHostRoutedViaProxy(host, bundle, true)
            }
        if (probeTargets.isEmpty()) {
            return ConnectedSessionProofResult.failed(
                request,
                ConnectedSessionProofFailureReason.DIRECT_ROUTE_TARGET,
                clock(),
            )
        }

        // The DNS check asks for the first remaining probe host, so a proof without a working DNS
        // answer never reaches the HTTPS probes.
        val dnsProbeHost = runCatching { URI(probeTargets.first()).host }.getOrNull() ?: "cloudflare.com"
        if (!verifyActiveProtectedDnsAnswer(bundle, dnsProbeHost, timeoutMs)) {
            return ConnectedSessionProofResult.failed(
                request,
                ConnectedSessionProofFailureReason.DNS_ANSWER_UNVERIFIED,
                clock(),
            )
        }
        // Tries each target until one passes, and failureReason holds the reason of the last
        // failing target. For example, a timeout followed by a 302 gives
        // HTTPS_REDIRECT_OR_CAPTIVE.
        var failureReason = ConnectedSessionProofFailureReason.PROBE_FAILED
        var httpsVerified = false
        for (url in probeTargets) {
            val response =
                try {
                    protectedProbeTransport.fetchProtectedHttps(url, timeoutMs)
                } catch (timeout: SocketTimeoutException) {
                    failureReason = ConnectedSessionProofFailureReason.PROBE_TIMEOUT
                    continue
                } catch (error: Throwable) {
                    failureReason = ConnectedSessionProofFailureReason.PROBE_FAILED
                    continue
                }
            // Any 3xx status, or a non-blank Location header even with a 200 status, counts as a
            // redirect.
            val redirect = response.statusCode in 300..399 || !response.locationHeader.isNullOrBlank()
            if (redirect) {
                failureReason = ConnectedSessionProofFailureReason.HTTPS_REDIRECT_OR_CAPTIVE
                continue
            }
            // A 200 response must also pass validateProtectedHttpsProbeBody. A 200 with an HTML or
            // binary body, or any other non-redirect status, ends as HTTPS_RESPONSE_INVALID.
            if (response.statusCode == 200 && validateProtectedHttpsProbeBody(url, response.bodyBytes)) {
                httpsVerified = true
                break
            }
            failureReason = ConnectedSessionProofFailureReason.HTTPS_RESPONSE_INVALID
        }
        // The second locked step counts traffic only when the very same controller is still
        // current, running, protected and serving the requested session.
        val (observedProxyBytesIn, observedProxyBytesOut, traffic) =
            synchronized(stateLock) {
                val registration = protectedSocketRegistration
                if (
                    coreController === controller &&
                    controller.isRunning &&
                    registration != null &&
                    registration.isRegistered &&
                    !registration.hasFailed &&
                    activeBundle?.sessionId == request.sessionId
                ) {
                    applyTrafficAccountingState(
                        advanceTrafficAccountingState(currentTrafficAccountingState(), queryTrafficCounters(controller))
                    )
                    // Negative deltas are clamped to zero; for example, a baseline of 5000 and a
                    // current total of 3000 gives 0.
                    val observedIn = proxyBytesIn - baselineProxyBytesIn
                    val observedOut = proxyBytesOut - baselineProxyBytesOut
                    Triple(
                        if (observedIn < 0L) 0L else observedIn,
                        if (observedOut < 0L) 0L else observedOut,
                        true,
                    )
                } else {
                    Triple(0L, 0L, false)
                }
            }
        // A core that was replaced or stopped during the probes ends as TUNNEL_NOT_ESTABLISHED
        // even when the HTTPS probe passed. dnsAnswerValidated is true because the DNS check must
        // have succeeded to reach this point.
        if (!traffic) {
            return ConnectedSessionProofResult.failed(
                request,
                ConnectedSessionProofFailureReason.TUNNEL_NOT_ESTABLISHED,
                clock(),
                httpsResponseValidated = httpsVerified,
                dnsAnswerValidated = true,
            )
        }
        // An HTTPS failure reports the collected reason together with the observed deltas.
        if (!httpsVerified) {
            return ConnectedSessionProofResult.failed(
                request,
                failureReason,
                clock(),
                httpsResponseValidated = false,
                dnsAnswerValidated = true,
                proxyBytesInDelta = observedProxyBytesIn,
                proxyBytesOutDelta = observedProxyBytesOut,
            )
        }
        // Success needs proxy bytes in both directions; for example, 1200 in and 0 out still fails
        // as PROXY_EGRESS_UNOBSERVED.
        if (observedProxyBytesIn <= 0L || observedProxyBytesOut <= 0L) {
            return ConnectedSessionProofResult.failed(
                request,
                ConnectedSessionProofFailureReason.PROXY_EGRESS_UNOBSERVED,
                clock(),
                httpsResponseValidated = true,
                dnsAnswerValidated = true,
                proxyBytesInDelta = observedProxyBytesIn,
                proxyBytesOutDelta = observedProxyBytesOut,
            )
        }

        return ConnectedSessionProofResult(
            sessionId = request.sessionId,
            engineGeneration = request.engineGeneration,
            status = ConnectedSessionProofStatus.SUCCESS,
            dnsAnswerValidated = true,
            httpsResponseValidated = true,
            proxyBytesInDelta = observedProxyBytesIn,
            proxyBytesOutDelta = observedProxyBytesOut,
            observedAtMs = clock(),
        )
    }

    // Downloads a primary URL through the tunnel, checks its size and SHA-256, then fetches a
    // secondary URL. Both hosts must be distinct and proxied, and the proxy counters must show at
    // least minimumBytes coming in. Failures are returned as a result with a reason, not thrown.
    internal fun verifyReleaseQualificationTransfer(
        spec: ReleaseQualificationTransferSpec,
        bundle: ObvoroRuntimeBundle,
    ): ReleaseQualificationProofResult {
        // The timeout is bounded to 500 to 30000 ms, a higher ceiling than the session proof's
        // 15000.
        val timeoutMs = spec.timeoutMs.coerceIn(500L, 30_000L).toInt()
        val primaryHost =
            runCatching { URI(spec.primaryUrl).host }.getOrNull().orEmpty()
        val secondaryHost =
            runCatching { URI(spec.secondaryUrl).host }.getOrNull().orEmpty()
        // Hosts that are empty, equal ignoring case, or not proxied without the forced-probe rule
        // end as DIRECT_ROUTE_TARGET before any state is read.
        if (
            primaryHost.isEmpty() ||
            secondaryHost.isEmpty() ||
            primaryHost.equals(secondaryHost, ignoreCase = true) ||
            !isHostRoutedViaProxy(primaryHost, bundle) ||
            !isHostRoutedViaProxy(secondaryHost, bundle)
        ) {
            return ReleaseQualificationProofResult(
                primaryVerified = false,
                secondaryVerified = false,
                primaryBytesTransferred = 0,
                primarySha256Hex = null,
                proxyBytesInDelta = 0L,
                proxyBytesOutDelta = 0L,
                failureReason = ConnectedSessionProofFailureReason.DIRECT_ROUTE_TARGET,
            )
        }
        val controller: AndroidXrayCoreController
        // The locked step checks self-exclusion, a running core and the protect registration, in
        // that order, then returns the folded proxy totals as the baseline pair.
        val baseline =
            synchronized(stateLock) {
                val activeController = coreController
                val registration = protectedSocketRegistration
                if (excludeSelfPackage) {
                    return ReleaseQualificationProofResult(
                        primaryVerified = false,
                        secondaryVerified = false,
                        primaryBytesTransferred = 0,
                        primarySha256Hex = null,
                        proxyBytesInDelta = 0L,
                        proxyBytesOutDelta = 0L,
                        failureReason = ConnectedSessionProofFailureReason.EXCLUDED_UID_UNDERLAY,
                    )
                }
                if (activeController == null || !activeController.isRunning) {
                    return ReleaseQualificationProofResult(
                        primaryVerified = false,
                        secondaryVerified = false,
                        primaryBytesTransferred = 0,
                        primarySha256Hex = null,
                        proxyBytesInDelta = 0L,
                        proxyBytesOutDelta = 0L,
                        failureReason = ConnectedSessionProofFailureReason.TUNNEL_NOT_ESTABLISHED,
                    )
                }
                if (registration == null || !registration.isRegistered || registration.hasFailed) {
                    return ReleaseQualificationProofResult(
                        primaryVerified = false,
                        secondaryVerified = false,
                        primaryBytesTransferred = 0,
                        primarySha256Hex = null,
                        proxyBytesInDelta = 0L,
                        proxyBytesOutDelta = 0L,
                        failureReason = ConnectedSessionProofFailureReason.PROTECTION_NOT_APPLIED,
                    )
                }
                controller = activeController
                val accountingState = currentTrafficAccountingState()
                applyTrafficAccountingState(advanceTrafficAccountingState(accountingState, queryTrafficCounters(controller)))
                proxyBytesIn to proxyBytesOut
            }
        // At least 256 KiB must arrive, so for example 100000 is raised to 262144. The fetch is
        // capped 64 KiB above that, here at 327680 bytes.
        val minimumBytes = spec.minimumBytes.coerceAtLeast(256 * 1024)
        val response =
            try {
                protectedProbeTransport.fetchProtectedHttps(
                    spec.primaryUrl,
                    timeoutMs,
                    maxResponseBytes = minimumBytes + 64 * 1024,
                )
            } catch (timeout: SocketTimeoutException) {
                return ReleaseQualificationProofResult(
                    primaryVerified = false,
                    secondaryVerified = false,
                    primaryBytesTransferred = 0,
                    primarySha256Hex = null,
                    proxyBytesInDelta = 0L,
                    proxyBytesOutDelta = 0L,
                    failureReason = ConnectedSessionProofFailureReason.PROBE_TIMEOUT,
                )
            } catch (error: Throwable) {
                return ReleaseQualificationProofResult(
                    primaryVerified = false,
                    secondaryVerified = false,
                    primaryBytesTransferred = 0,
                    primarySha256Hex = null,
                    proxyBytesInDelta = 0L,
                    proxyBytesOutDelta = 0L,
                    failureReason = ConnectedSessionProofFailureReason.PROBE_FAILED,
                )
            }
        // The digest is lower-case hex; it is compared with the expected value after trimming that
        // value and ignoring case.
        val actualSha256 =
            MessageDigest.getInstance("SHA-256")
                .digest(response.bodyBytes)
                .joinToString("") { b -> "%02x".format(b) }
        // The primary counts only as a 200 without a Location header, with a body of at least
        // minimumBytes and a matching hash.
        val primaryRequestCompleted = response.statusCode == 200 && response.locationHeader.isNullOrBlank()
        val primaryContentVerified =
            primaryRequestCompleted &&
                response.bodyBytes.size >= minimumBytes &&
                actualSha256.equals(spec.expectedSha256Hex.trim(), ignoreCase = true)
        // The secondary is fetched only after a verified primary; any error from it becomes null,
        // which fails secondaryVerified.
        val secondary =
            if (primaryContentVerified) {
                runCatching { protectedProbeTransport.fetchProtectedHttps(spec.secondaryUrl, timeoutMs) }
                    .getOrNull()
            } else {
                null
            }
        // The secondary needs a 200, no Location header and a non-empty body; its content is not
        // hashed.
        val secondaryVerified =
            secondary?.statusCode == 200 &&
                secondary.locationHeader.isNullOrBlank() &&
                secondary.bodyBytes.isNotEmpty()
        // When the controller changed during the download, no fresh counters are folded. The delta
        // is then taken against totals that stopLocked may have reset, and clamped to zero.
        val (observedProxyBytesIn, observedProxyBytesOut) =
            synchronized(stateLock) {
                // A core stopped or replaced during the download no longer counts for this session.
                if (controller === coreController) {
                    applyTrafficAccountingState(advanceTrafficAccountingState(currentTrafficAccountingState(), queryTrafficCounters(controller)))
                }
                (proxyBytesIn - baseline.first).coerceAtLeast(0L) to (proxyBytesOut - baseline.second).coerceAtLeast(0L)
            }
        // A content failure takes precedence over a traffic failure. Traffic needs at least
        // minimumBytes proxied in and any bytes out, and primarySha256Hex is reported whatever the
        // outcome.
        val failureReason =
            when {
                !primaryContentVerified || !secondaryVerified ->
                    ConnectedSessionProofFailureReason.HTTPS_RESPONSE_INVALID
                observedProxyBytesIn < minimumBytes || observedProxyBytesOut <= 0L ->
                    ConnectedSessionProofFailureReason.PROXY_EGRESS_UNOBSERVED
                else -> null
            }
        return ReleaseQualificationProofResult(
            primaryVerified = primaryContentVerified,
            secondaryVerified = secondaryVerified,
            primaryBytesTransferred = response.bodyBytes.size,
            primarySha256Hex = actualSha256,
            proxyBytesInDelta = observedProxyBytesIn,
            proxyBytesOutDelta = observedProxyBytesOut,
            failureReason = failureReason,
        )
    }

    // The public stop takes the lock; start calls stopLocked directly because it already holds it.
    override fun stop() {
        synchronized(stateLock) {
            stopLocked()
        }
    }

    // Clears every session field before releasing resources, so state reads as stopped even if
    // cleanup fails; loop and TUN failures are logged, not thrown.
    private fun stopLocked() {
        val preservedRebuildGuard = rebuildGuard
        rebuildGuard = null
        // A parked rebuild descriptor is closed here, which is why start hides it from this call.
        runCatching { preservedRebuildGuard?.close() }
        val controller = coreController
        val descriptor = tunInterface
        val registration = protectedSocketRegistration
        coreController = null
        activeConfigJson = null
        activeBundle = null
        coreStartedAtMs = null
        lastAWGPeerLogAtMs = null
        lastAWGPeerLogMessage = null
        tunInterface = null
        protectedSocketRegistration = null
        connectedSinceMs = null
        totalBytesIn = 0L
        totalBytesOut = 0L
        lastDownlinkCounter = 0L
        lastUplinkCounter = 0L
        proxyBytesIn = 0L
        proxyBytesOut = 0L
        directBytesIn = 0L
        directBytesOut = 0L
        lastProxyDownlinkCounter = 0L
        lastProxyUplinkCounter = 0L
        lastDirectDownlinkCounter = 0L
        lastDirectUplinkCounter = 0L
        lastAppliedNetworkSettings = null
        // The underlying network session is closed before the core loop stops.
        underlyingNetworkSession?.close()
        underlyingNetworkSession = null
        // stopVpnRuntimeResources stops the loop before it closes the TUN.
        stopVpnRuntimeResources(
            descriptor,
            controller,
            { it.close() },
            { it.stopLoop() },
            { error ->
                TunnelLogger.w(
                    "AndroidLibXrayRuntime",
                    "Runtime stop cleanup failed: ${(error.message ?: "unknown").redactSensitiveText()}",
                )
            },
        )
        // The protect registration is closed last, after the loop that used it has stopped; a
        // failure here is only logged.
        registration?.runCatching { close() }?.onFailure { error ->
            TunnelLogger.w(
                "AndroidLibXrayRuntime",
                "Runtime socket-protect callback cleanup failed: ${(error.message ?: "unknown").redactSensitiveText()}",
            )
        }
    }

    // Reads all outbound stats. A throw from the query or the parser is logged and becomes
    // all-null readings, which advanceTrafficAccountingState treats as no new traffic.
    private fun queryTrafficCounters(controller: AndroidXrayCoreController): TrafficCounterReadings =
        runCatching {
            parseAndroidXrayTrafficStats(controller.queryAllOutboundTrafficStats())
        }
            .onFailure { error ->
                TunnelLogger.w(
                    "AndroidLibXrayRuntime",
                    "Stats query failed: ${(error.message ?: "unknown").redactSensitiveText()}",
                )
            }
            .getOrNull() ?: TrafficCounterReadings(null, null, null, null)

    // Builds and establishes the TUN through VpnService.Builder in this order: routes, addresses,
    // DNS, excluded routes, DNS workaround routes, family bypass and app rules. It then checks DNS
    // routing, attaches a fresh underlying network session and establishes. Builder errors are
    // rethrown naming the item that failed, and the applied settings and session are recorded only
    // after establish succeeds.
    private fun establishTunInterface(bundle: ObvoroRuntimeBundle, excludeThisApp: Boolean): ParcelFileDescriptor {
        // The session label is fixed, the MTU comes from the bundle policy, and blocking mode is
        // on for the descriptor handed to the core.
        val builder =
            vpnService.Builder()
                .setSession("Obvoro Stable")
                .setMtu(bundle.policy.mtu)
                .setBlocking(true)

        var hasIpv4Route = false
        var hasIpv6Route = false
        val routes =
            (bundle.routing.allowedIps.map { it.trim() }.filter { it.isNotEmpty() }).ifEmpty { DEFAULT_ROUTES }
        val route =
            planVpnRoutesForLocalBypass(
                includedRoutes = routes,
                allowExplicitNetworkHosts = bundle.routing.allowLan,
                bypassLanAndLocalNetworks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
            )
        // Each included route marks its family as present; familyBits 128 means IPv6 and any other
        // value counts as IPv4.
        route.includedRoutes.forEach { vpnRoute ->
            try {
                builder.addRoute(vpnRoute.address, vpnRoute.prefixLength)
                if (vpnRoute.familyBits == 128) {
                    hasIpv6Route = true
                } else {
                    hasIpv4Route = true
                }
            } catch (error: Throwable) {
                throw IllegalStateException(
                    "Unable to apply route '${vpnRoute.address}/${vpnRoute.prefixLength}' to VpnService.Builder",
                    error,
                )
            }
        }
        // A plan with no routes left cannot carry traffic, so establishment stops here.
        if (!hasIpv4Route && !hasIpv6Route) {
            throw IllegalStateException("Runtime bundle has no valid IPv4 or IPv6 routes")
        }
        // Private profiles use their WireGuard addresses. A private profile without a wireguard
        // section, and every other profile, falls back to the default TUN addresses.
        val privateTunnelAddresses =
            if (bundle.isPrivateProfile) {
                bundle.wireguard?.addresses
            } else {
                null
            }
        if (privateTunnelAddresses != null) {
            privateTunnelAddresses.forEach { entry ->
                val parts = entry.split('/')
                builder.addAddress(parts[0], parts[1].toInt())
            }
        } else {
            // Default addresses are added only for families that have routes: a /32 for IPv4 and a
            // /128 for IPv6.
            if (hasIpv4Route) {
                try {
                    builder.addAddress(DEFAULT_TUN_IPV4, 32)
                } catch (error: Throwable) {
                    throw IllegalStateException(
                        "Unable to apply TUN address '$DEFAULT_TUN_IPV4' to VpnService.Builder",
                        error,
                    )
                }
            }
        }
        if (privateTunnelAddresses == null && hasIpv6Route) {
            try {
                builder.addAddress(DEFAULT_TUN_IPV6, 128)
            } catch (error: Throwable) {
                throw IllegalStateException(
                    "Unable to apply TUN address '$DEFAULT_TUN_IPV6' to VpnService.Builder",
                    error,
                )
            }
        }

        // DNS servers are chosen after the routes, because selectVpnBuilderDnsServers only offers
        // families that are routed.
        val builderDnsServers = selectVpnBuilderDnsServers(bundle, hasIpv4Route, hasIpv6Route)

        builderDnsServers.forEach { dnsServer ->
            try {
                builder.addDnsServer(dnsServer)
            } catch (error: Throwable) {
                throw IllegalStateException(
                    "Unable to apply DNS server '$dnsServer' to VpnService.Builder",
                    error,
                )
            }
        }

        // This mirrors computeXrayAppliedVpnNetworkSettings, so both start paths derive the same
        // workaround routes from the same inputs.
        val shouldEnableDnsServerRouteWorkaround =
            bundle.dns.filtering != null ||
                shouldApplySamsungDnsServerRouteWorkaround(
                    primaryDns = android.os.Build.BRAND,
                    secondaryDns = android.os.Build.MANUFACTURER,
                )
        val dnsRouteWorkaroundRoutes =
            if (bundle.isPrivateProfile) {
                emptyList()
            } else {
                dnsServerRouteWorkaroundRoutesForAndroidVpnBuilder(
                    dnsServers = builderDnsServers,
                    allowExplicitNetworkHosts = shouldEnableDnsServerRouteWorkaround,
                    policyPlan = route,
                )
            }
        val finalRoutePlan =
            route.withoutExactHostExclusionsFor(dnsRouteWorkaroundRoutes)
        // excludeRoute exists only from API 33, so older releases skip the local-network
        // exclusions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            finalRoutePlan.excludedRoutes.forEach { vpnRoute ->
                try {
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(vpnRoute.address), vpnRoute.prefixLength))
                } catch (error: Throwable) {
                    throw IllegalStateException(
                        "Unable to exclude local route '${vpnRoute.address}/${vpnRoute.prefixLength}' from VpnService.Builder",
                        error,
                    )
                }
            }
        }
        // Workaround routes are added after the exclusions, as extra routes for the DNS server
        // hosts.
        dnsRouteWorkaroundRoutes.forEach { vpnRoute ->
            try {
                builder.addRoute(vpnRoute.address, vpnRoute.prefixLength)
            } catch (error: Throwable) {
                throw IllegalStateException(
                    "Unable to apply DNS route workaround '${vpnRoute.address}/${vpnRoute.prefixLength}' to VpnService.Builder",
                    error,
                )
            }
        }

        // For bundles needing private peer proof, an address family may bypass the VPN, as decided
        // by resolveAllowedFamilyBypassPolicy from allowedIps.
        if (bundle.requiresPrivatePeerProof) {
            val bypassPolicy = AndroidAmneziaBackendKt.resolveAllowedFamilyBypassPolicy(bundle.routing.allowedIps)
            if (bypassPolicy.allowIpv4Bypass) {
                builder.allowFamily(OsConstants.AF_INET)
            }
            if (bypassPolicy.allowIpv6Bypass) {
                builder.allowFamily(OsConstants.AF_INET6)
            }
        }
        // excludeThisApp decides whether applyAndroidAppRuleSet leaves this package out of the
        // VPN.
        builder.applyAndroidAppRuleSet(bundle.routing, appContext.packageName, excludeThisApp)
        val nextAppliedNetworkSettings =
            appliedVpnNetworkSettingsFrom(
                routePlan = finalRoutePlan,
                dnsServers = builderDnsServers,
                dnsServerRouteWorkaroundEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
                diagnosticsOnlyOverrides = dnsRouteWorkaroundRoutes,
            )
        // The build stops before establish when the planned settings give no effective DNS server
        // route, unless a private profile has no DNS servers at all.
        check(
            (bundle.isPrivateProfile && bundle.dns.servers.isEmpty()) ||
                nextAppliedNetworkSettings.hasEffectiveDnsServerRouting()
        ) {
            "Android VPN effective DNS server route missing"
        }
        // setMetered exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // The previous session is closed before the new one is created; the new one is closed
        // again if establish throws or returns null.
        underlyingNetworkSession?.close()
        val nextUnderlyingNetworkSession = AndroidUnderlyingNetworkSession(appContext, vpnService)
        builder.setUnderlyingNetworks(nextUnderlyingNetworkSession.initialUnderlyingNetworksForBuilder())
        val establishedInterface =
            try {
                builder.establish() ?: error("VpnService.Builder.establish() returned null")
            } catch (error: Throwable) {
                nextUnderlyingNetworkSession.close()
                throw error
            }
        // The session is started only once the interface exists, and the session field and applied
        // settings are updated last.
        nextUnderlyingNetworkSession.start()
        underlyingNetworkSession = nextUnderlyingNetworkSession
        lastAppliedNetworkSettings = nextAppliedNetworkSettings

        return establishedInterface
    }

    // Logs AWG peer counters only when the message text has changed and at least a second has
    // passed since the last written line.
    private fun logAWGPeerSnapshot(snapshot: EngineSnapshot) {
        val hasPeerCounters = snapshot.awgPeerBytesIn != null && snapshot.awgPeerBytesOut != null
        val message =
            "awg_peer_snapshot core_epoch_ms=${coreStartedAtMs} available=$hasPeerCounters handshake_ms=${snapshot.lastHandshakeAtMs} wire_rx=${snapshot.awgPeerBytesIn} wire_tx=${snapshot.awgPeerBytesOut} proxy_rx=${snapshot.proxyBytesIn} proxy_tx=${snapshot.proxyBytesOut}"
        // Identical text is never repeated. Because the remembered text is updated only when a
        // line is written, a changed message held back by the time limit is written on a later
        // snapshot if it still differs.
        if (message == lastAWGPeerLogMessage) {
            return
        }
        // Changed messages are logged at most once per second.
        val nowMs = clock()
        val lastAt = lastAWGPeerLogAtMs
        // A clock that moved backwards skips the limit. For example, last at 5000 and now 4000
        // logs at once, while last at 5000 and now 5400 is held back.
        if (lastAt != null && nowMs >= lastAt && nowMs - lastAt < 1_000L) {
            return
        }
        lastAWGPeerLogAtMs = nowMs
        lastAWGPeerLogMessage = message
        TunnelLogger.i("AndroidLibXrayRuntime", message)
    }

    // protectSocket is JvmStatic so it can be called as a static method with the runtime, passing
    // socket descriptors on to VpnService.protect.
    companion object {
        /** Keeps a core socket out of the tunnel through the runtime's VpnService. */
        @JvmStatic
        fun protectSocket(runtime: AndroidLibXrayRuntime, socketFd: Int): Boolean = runtime.vpnService.protect(socketFd)

        /**
         * Default TUN addresses, used when no private WireGuard addresses are given.
         */
        private const val DEFAULT_TUN_IPV4 = "10.0.0.2"
        private const val DEFAULT_TUN_IPV6 = "fd00:1::2"
        /**
         * A process-wide flag shared by every runtime instance, so the native core environment is
         * set up only once per process.
         */
        @Volatile private var initialized = false
        private val initLock = Any()
        /**
         * Catch-all IPv4 and IPv6 routes, used when allowedIps is empty.
         */
        private val DEFAULT_ROUTES = listOf("0.0.0.0/0", "::/0")
    }
}

/**
 * The URLs that the connected-session proof fetches through the tunnel. They come from the
 * `obvoro.xray.protectedProbeUrls` setting (comma-separated); without it there is nothing to probe
 * and the proof ends as DIRECT_ROUTE_TARGET.
 */
val ANDROID_XRAY_PROTECTED_PROBE_URLS: List<String>
    get() =
        System.getProperty("obvoro.xray.protectedProbeUrls").orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

/** The hosts of [ANDROID_XRAY_PROTECTED_PROBE_URLS], which the compiled config forces through the proxy. */
val ANDROID_XRAY_PROTECTED_PROBE_HOSTS: List<String>
    get() = ANDROID_XRAY_PROTECTED_PROBE_URLS.mapNotNull { runCatching { URI(it).host }.getOrNull() }.distinct()

/**
 * The private preferences file and key that hold the XUDP base key across restarts.
 */
private const val XRAY_CORE_PREFERENCES = "obvoro_xray_core"
private const val XUDP_BASE_KEY = "xudp_base_key"

/** The core's XUDP base key: 32 random bytes in Base64, made once and kept in private preferences. */
fun loadOrCreateXudpBaseKey(context: Context): String {
    val preferences = context.getSharedPreferences(XRAY_CORE_PREFERENCES, Context.MODE_PRIVATE)
    // A blank stored value is treated as missing and replaced.
    preferences.getString(XUDP_BASE_KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
    // 32 bytes from SecureRandom, encoded as Base64 without line breaks, give a 44-character key.
    val bytes = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    val key = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    // apply writes asynchronously; the key is returned at once either way.
    preferences.edit().putString(XUDP_BASE_KEY, key).apply()
    return key
}

/**
 * Folds raw core counters into the running totals. A reading below the previous one means the core
 * restarted, so the whole reading is new traffic. A missing reading changes nothing, so with no new
 * traffic the result equals [state].
 */
fun advanceTrafficAccountingState(
    state: TrafficAccountingState,
    readings: TrafficCounterReadings,
): TrafficAccountingState {
    // The normal case subtracts: last 100 and a reading of 250 add 150. A reading of 40 after a
    // last of 250 adds 40 as a restart, and null adds 0.
    fun delta(reading: Long?, last: Long): Long =
        when {
            reading == null -> 0L
            reading >= last -> reading - last
            else -> reading
        }
    val proxyIn = delta(readings.proxyDownlink, state.lastProxyDownlinkCounter)
    val proxyOut = delta(readings.proxyUplink, state.lastProxyUplinkCounter)
    val directIn = delta(readings.directDownlink, state.lastDirectDownlinkCounter)
    val directOut = delta(readings.directUplink, state.lastDirectUplinkCounter)
    // A null reading keeps the previous counter, so a failed query does not make the next reading
    // look like a restart.
    val lastProxyDownlink = readings.proxyDownlink ?: state.lastProxyDownlinkCounter
    val lastProxyUplink = readings.proxyUplink ?: state.lastProxyUplinkCounter
    val lastDirectDownlink = readings.directDownlink ?: state.lastDirectDownlinkCounter
    val lastDirectUplink = readings.directUplink ?: state.lastDirectUplinkCounter
    // lastDownlinkCounter and lastUplinkCounter are the sums of the proxy and direct counters, and
    // the totals grow by the proxy and direct deltas together.
    return state.copy(
        totalBytesIn = state.totalBytesIn + proxyIn + directIn,
        totalBytesOut = state.totalBytesOut + proxyOut + directOut,
        lastDownlinkCounter = lastProxyDownlink + lastDirectDownlink,
        lastUplinkCounter = lastProxyUplink + lastDirectUplink,
        proxyBytesIn = state.proxyBytesIn + proxyIn,
        proxyBytesOut = state.proxyBytesOut + proxyOut,
        directBytesIn = state.directBytesIn + directIn,
        directBytesOut = state.directBytesOut + directOut,
        lastProxyDownlinkCounter = lastProxyDownlink,
        lastProxyUplinkCounter = lastProxyUplink,
        lastDirectDownlinkCounter = lastDirectDownlink,
        lastDirectUplinkCounter = lastDirectUplink,
    )
}

/**
 * Reads the core's outbound stats, `{"stats":[{"name":"outbound>>>TAG>>>traffic>>>uplink","value":N}]}`,
 * into the proxy and direct counters. A counter that is absent or negative stays null.
 */
fun parseAndroidXrayTrafficStats(json: String?): TrafficCounterReadings {
    // A later entry for the same tag and direction overwrites an earlier one.
    val counters = HashMap<String, Long>()
    // Null or blank json gives all-null readings. Invalid non-blank JSON makes JSONObject throw,
    // which queryTrafficCounters catches.
    val stats = json?.takeIf { it.isNotBlank() }?.let { org.json.JSONObject(it).optJSONArray("stats") }
    if (stats != null) {
        for (index in 0 until stats.length()) {
            val entry = stats.optJSONObject(index) ?: continue
            // Names must have exactly four parts; for example,
            // "outbound>>>proxy>>>traffic>>>downlink" becomes key "proxy/downlink". Names that do
            // not start with outbound are skipped.
            val parts = entry.optString("name").split(">>>")
            if (parts.size != 4 || parts[0] != "outbound" || parts[2] != "traffic") continue
            // optString turns a numeric value into text, so both numbers and numeric strings
            // parse; negative or non-numeric values are skipped.
            val value = entry.optString("value").toLongOrNull()?.takeIf { it >= 0L } ?: continue
            counters["${parts[1]}/${parts[3]}"] = value
        }
    }
    // Only the outbound tags proxy and direct are read; other outbound tags are parsed but not
    // returned.
    return TrafficCounterReadings(
        proxyDownlink = counters["proxy/downlink"],
        proxyUplink = counters["proxy/uplink"],
        directDownlink = counters["direct/downlink"],
        directUplink = counters["direct/uplink"],
    )
}

/**
 * Passes a socket descriptor from the core's protect call to an AndroidXraySocketProtector.
 */
fun protectSocket(protector: AndroidXraySocketProtector, socketFd: Int): Boolean = protector.protect(socketFd)

/** Registers the protect callback; a registration that did not take effect ends the start. */
fun registerRequiredAndroidXrayProtectedSocketBinding(
    binding: AndroidXrayProtectedSocketBinding,
    protectSocket: AndroidXraySocketProtector,
): AndroidXrayProtectedSocketRegistration {
    // The callback forwards each socket descriptor to the protector.
    val registration = binding.registerProtectCallback { socketFd -> protectSocket(protectSocket, socketFd) }
    // The registration is closed before throwing, with close errors ignored, so a registration
    // that did not take effect leaves nothing registered.
    if (!registration.isRegistered || registration.hasFailed) {
        runCatching { registration.close() }
        throw IllegalStateException("android_xray_socket_protect_failed")
    }
    return registration
}

/**
 * Hands the core a process finder where Android can name a connection's owner (API 29 and up).
 * Returns whether one was registered.
 */
fun registerAndroidXrayProcessFinderIfSupported(
    appContext: Context,
    register: (ProcessFinder) -> Unit,
): Boolean {
    // Below API 29 nothing is registered and false is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return false
    }
    register(AndroidXrayProcessFinder(appContext))
    return true
}

/** The IP protocol number for the core's network name, or null when it has none. */
fun xrayProcessFinderProtocol(network: String?): Int? =
    when (network?.trim()?.lowercase()) {
        "tcp", "tcp4", "tcp6" -> OsConstants.IPPROTO_TCP
        "udp", "udp4", "udp6" -> OsConstants.IPPROTO_UDP
        else -> null
    }

/**
 * Accepts ports 1 to 65535; 0 and 65536 are rejected.
 */
fun isValidXrayProcessFinderPort(port: Long): Boolean = port in 1L..65_535L

/**
 * Whether the compiled config sends [host] through the proxy: forced probe hosts first, then the
 * local site rules, then the smart-tunnel domestic bypass, then the default outbound.
 */
fun isHostRoutedViaProxy(host: String, bundle: ObvoroRuntimeBundle, protectedProbe: Boolean = false): Boolean {
    // The host is trimmed, loses a trailing dot and is lowercased, so " Example.COM. " becomes
    // "example.com"; an empty name is never proxied.
    val name = host.trim().trimEnd('.').lowercase()
    if (name.isEmpty()) {
        return false
    }
    // A suffix matches the name itself or any subdomain; for example, ".com" matches example.com
    // but not examplecom, and a blank suffix matches nothing.
    fun matchesSuffix(suffix: String): Boolean {
        val normalized = suffix.trim().removePrefix(".").lowercase()
        return normalized.isNotEmpty() && (name == normalized || name.endsWith(".$normalized"))
    }
    // Forced probe hosts count as proxied only for probe checks on bundles that require protected
    // connected proof.
    if (protectedProbe && bundle.requiresProtectedConnectedProof &&
        ANDROID_XRAY_PROTECTED_PROBE_HOSTS.any { it.equals(name, ignoreCase = true) }
    ) {
        return true
    }
    // The first local site rule that matches by exact domain or by suffix decides, giving true
    // only for action "vpn".
    bundle.localSiteRules?.rules?.forEach { rule ->
        if (rule.domains.any { it.trim().equals(name, ignoreCase = true) } || rule.domainSuffixes.any(::matchesSuffix)) {
            return rule.action == "vpn"
        }
    }
    val routing = bundle.routing
    // In smart_tunnel mode with domestic bypass on, both domestic suffixes and exception hosts go
    // direct.
    if (routing.mode == "smart_tunnel" && routing.domesticBypassDefault == true &&
        (routing.domesticDomainSuffixes.any(::matchesSuffix) || routing.domesticExceptionHosts.any(::matchesSuffix))
    ) {
        return false
    }
    // Anything else is proxied unless the local site rules are in only_selected mode.
    return bundle.localSiteRules?.mode != "only_selected"
}

/**
 * A probe body is valid when it is non-empty text within the probe cap: not binary, and not an
 * HTML page, which is what a captive portal serves in place of the expected text or JSON.
 */
fun validateProtectedHttpsProbeBody(url: String, body: ByteArray): Boolean {
    // The upper bound is the transport's default probe cap, so a body exactly at the cap passes
    // and one byte more fails.
    if (body.isEmpty() || body.size > AndroidXrayProtectedProbeTransport.DEFAULT_PROTECTED_HTTPS_PROBE_MAX_BYTES) {
        return false
    }
    // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8 makes
    // decode throw and the body fail.
    val decoder = Charsets.UTF_8.newDecoder()
    val text = runCatching { decoder.decode(java.nio.ByteBuffer.wrap(body)).toString() }.getOrNull() ?: return false
    // A NUL character marks the body as binary.
    if (text.any { it == '\u0000' }) {
        return false
    }
    // Fifteen characters after leading whitespace are enough to hold "<!doctype html", which is 14
    // characters; a body of only whitespace fails as empty.
    val start = text.trimStart().take(15).lowercase()
    return start.isNotEmpty() && !start.startsWith("<!doctype html") && !start.startsWith("<html")
}

/** Stops the core loop, then closes the TUN; each failure goes to [onError] and the rest still runs. */
fun <D, C> stopVpnRuntimeResources(
    descriptor: D?,
    controller: C?,
    closeDescriptor: (D) -> Unit,
    stopController: (C) -> Unit,
    onError: (Throwable) -> Unit,
) {
    // Each step runs even if the other failed, and failures go to onError rather than to the
    // caller.
    if (controller != null) {
        runCatching { stopController(controller) }.onFailure(onError)
    }
    if (descriptor != null) {
        runCatching { closeDescriptor(descriptor) }.onFailure(onError)
    }
}

/**
 * The DNS servers the VPN builder announces. With DNS filtering the core answers at the TUN's peer
 * address; otherwise the bundle's plain resolver addresses whose family is routed, falling back to
 * the compiler's default resolvers. A private profile without servers announces none.
 */
fun selectVpnBuilderDnsServers(bundle: ObvoroRuntimeBundle, hasIpv4Route: Boolean, hasIpv6Route: Boolean): List<String> {
    // The filtering address is announced only when IPv4 is routed; without an IPv4 route the plain
    // servers are used even with filtering on.
    if (bundle.dns.filtering != null && hasIpv4Route) {
        return listOf(FILTERING_DNS_SERVER)
    }
    val plain =
        bundle.dns.servers
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.contains("://") }
            .filter { if (it.contains(':')) hasIpv6Route else hasIpv4Route }
            .distinct()
    // Private profiles never fall back, even when that leaves the list empty.
    if (plain.isNotEmpty() || bundle.isPrivateProfile) {
        return plain
    }
    // The fallback gives two IPv4 resolvers when IPv4 is routed, otherwise a single IPv6 resolver.
    return if (hasIpv4Route) listOf("1.1.1.1", "9.9.9.9") else listOf("2606:4700:4700::1111")
}

/**
 * The same address verifyActiveProtectedDnsAnswer tries first when filtering is on.
 */
private const val FILTERING_DNS_SERVER = "10.0.0.1"

/** A standard DNS query (recursion desired) for the A record of [domain]. */
fun buildProtectedDnsAQueryPacket(domain: String, queryId: Int): ByteArray {
    // Each label must be 1 to 63 printable ASCII characters, so the empty labels made by leading
    // or doubled dots fail.
    val labels = domain.trim().trimEnd('.').split('.')
    require(labels.all { it.isNotEmpty() && it.length <= 63 && it.all { c -> c.code in 33..126 } }) { "Invalid DNS name" }
    val out = java.io.ByteArrayOutputStream()
    // The 16-bit id is written high byte first, and bits above 16 are dropped.
    out.write(queryId shr 8 and 0xff)
    out.write(queryId and 0xff)
    // Flags 0x0100 (RD); one question, no answers, authorities or additionals.
    listOf(0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0).forEach(out::write)
    // Each label is written as a length byte followed by its bytes, and the name ends with a zero
    // byte. For example, example.com gives 13 bytes, which with the 12-byte header and the 4 bytes
    // of type and class make a 29-byte packet.
    labels.forEach { label ->
        out.write(label.length)
        out.write(label.toByteArray(Charsets.US_ASCII))
    }
    out.write(0)
    // QTYPE A, QCLASS IN.
    listOf(0, 1, 0, 1).forEach(out::write)
    val packet = out.toByteArray()
    // 512 bytes is the classic limit for a DNS message over UDP.
    require(packet.size <= 512) { "Invalid DNS name" }
    return packet
}

/**
 * Checks a reply to [buildProtectedDnsAQueryPacket]: same id, a response without error, and at
 * least one IN A answer with a 4-byte address. Any malformed packet gives false.
 */
fun validateProtectedDnsAResponsePacket(packet: ByteArray, queryId: Int): Boolean {
    // Reads unsigned bytes and big-endian 16-bit words; a read past the end throws and is caught
    // below as false.
    fun u8(at: Int): Int = packet[at].toInt() and 0xff
    fun u16(at: Int): Int = (u8(at) shl 8) or u8(at + 1)
    // Returns the offset just past a (possibly compressed) name.
    fun skipName(start: Int): Int {
        var at = start
        while (true) {
            val length = u8(at)
            when {
                length == 0 -> return at + 1
                // A pointer, with both top bits set, ends the name in two bytes; labels with only
                // one of those bits set are rejected.
                length and 0xc0 == 0xc0 -> return at + 2
                length and 0xc0 != 0 -> throw IllegalArgumentException("bad label")
                else -> at += 1 + length
            }
        }
    }
    return runCatching {
        // The id is compared after masking to 16 bits, matching how the query wrote it.
        if (packet.size < 12 || u16(0) != (queryId and 0xffff)) return@runCatching false
        val flags = u16(2)
        // The reply needs the response bit set, a standard query opcode and rcode 0.
        val isResponse = flags and 0x8000 != 0
        val opcode = flags shr 11 and 0x0f
        val rcode = flags and 0x000f
        if (!isResponse || opcode != 0 || rcode != 0) return@runCatching false
        val questions = u16(4)
        val answers = u16(6)
        var at = 12
        // Each question is a name followed by 4 bytes of type and class.
        repeat(questions) { at = skipName(at) + 4 }
        repeat(answers) {
            at = skipName(at)
            val type = u16(at)
            val klass = u16(at + 2)
            // After the name come the type, the class, a 4-byte TTL and then the data length at
            // offset 8, 10 bytes in all.
            val length = u16(at + 8)
            at += 10
            // Record data running past the end of the packet fails the check.
            if (at + length > packet.size) return@runCatching false
            // The first IN A record with a 4-byte address succeeds; other records, such as CNAMEs,
            // are skipped by their data length.
            if (type == 1 && klass == 1 && length == 4) return@runCatching true
            at += length
        }
        false
    }.getOrDefault(false)
}
