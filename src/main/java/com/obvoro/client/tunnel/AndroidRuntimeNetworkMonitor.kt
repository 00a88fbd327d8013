package com.obvoro.client.tunnel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.Closeable
import unnamed.PermissionCompat

class AndroidRuntimeNetworkMonitor(
    context: Context,
    private val clock: Clock = SystemClock,
    private val permissionChecker: (String) -> Boolean = { permission -> context.isPermissionGranted(permission) },
    private val privateDnsModeReader: () -> String = { context.privateDnsModeFor() },
    private val onEvent: (AndroidRuntimeNetworkEvent) -> Unit,
) : Closeable {
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var lastSummary: AndroidRuntimeNetworkCapabilitiesSummary? = null
    private var started = false

    // Bumped on every start/close so that callbacks from an older registration are ignored.
    private var monitorGeneration = 0L
    private val observedNetworks = linkedMapOf<String, AndroidRuntimeNetworkObservation>()
    private val pendingInitialReplayKeys = linkedSetOf<String>()

    @Synchronized
    fun start() {
        if (started) {
            return
        }
        started = true
        monitorGeneration += 1
        val generation = monitorGeneration
        observedNetworks.clear()
        pendingInitialReplayKeys.clear()
        // started stays true on this early return, so calling start() again does nothing until
        // close().
        if (!permissionChecker(Manifest.permission.ACCESS_NETWORK_STATE)) {
            emitSummary(
                emptySummary(hasLocationPermission(), currentPrivateDnsMode()),
                AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING,
            )
            return
        }
        val manager = connectivity
        if (manager == null) {
            emitSummary(
                emptySummary(hasLocationPermission(), currentPrivateDnsMode()),
                AndroidRuntimeNetworkReason.CALLBACK_REGISTRATION_FAILED,
            )
            return
        }
        // Known networks are seeded before the callback is registered so the INITIAL event can
        // describe the best physical network immediately, rather than waiting for the callback
        // replay.
        seedInitialObservedNetworks(manager)
        val bestObserved = summarizeBestObservedPhysicalNetwork()
        emitSummary(
            summary = bestObserved ?: summarizeActiveNetwork(manager),
            reason = AndroidRuntimeNetworkReason.INITIAL,
        )
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                rememberNetworkAvailable(generation, network)
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                updateObservedNetworkBlocked(generation, network, blocked)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                updateObservedNetwork(generation, network, networkCapabilities, null, null, null)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                updateObservedNetwork(generation, network, null, linkProperties, null, AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED)
            }

            override fun onLost(network: Network) {
                removeObservedNetwork(generation, network)
            }

            override fun onUnavailable() {
                handleNetworkUnavailable(generation)
            }
        }
        try {
            val registered = registerPhysicalNetworkCallback(manager, networkCallback)
            if (registered) {
                callback = networkCallback
                // Seeded networks that vanished between seeding and registration are not in the
                // current list and are removed, or they would hold back emission forever.
                reconcilePostRegistrationNetworks(manager)
            } else {
                // No callback will ever replay these keys, so they are cleared.
                pendingInitialReplayKeys.clear()
                emitSummary(
                    summary = summarizeActiveNetwork(manager),
                    reason = AndroidRuntimeNetworkReason.CALLBACK_REGISTRATION_FAILED,
                )
            }
        } catch (securityError: SecurityException) {
            // Registration can throw SecurityException even after the permission check passed, and
            // it is reported the same way as a missing permission.
            pendingInitialReplayKeys.clear()
            TunnelLogger.w("AndroidRuntimeNetwork", "ACCESS_NETWORK_STATE denied for Android network monitor", securityError)
            emitSummary(
                emptySummary(hasLocationPermission(), currentPrivateDnsMode()),
                AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING,
            )
        }
    }

    // This method reads ConnectivityManager directly on each call and never touches the
    // observed-network state. It also works when start() has not been called.
    fun readPhysicalNetworkJson(): String {
        val manager = connectivity
        val summary = if (manager != null && permissionChecker(Manifest.permission.ACCESS_NETWORK_STATE)) {
            runCatching { summarizeActiveNetwork(manager) }.getOrNull()
        } else {
            null
        }
        val locationPermissionGranted = hasWifiIdentityPermission(permissionChecker)
        var wifiSsid: String? = null
        if (
            summary != null &&
            summary.transport == AndroidRuntimeNetworkTransport.WIFI &&
            locationPermissionGranted &&
            manager != null
        ) {
            val wifiNetworks: List<Network>
            val matchingNetwork: Network?
            val transportSsid: String?
            try {
                wifiNetworks = manager.allNetworks.filter { network ->
                    val capabilities = manager.getNetworkCapabilities(network)
                    capabilities != null &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }
                // The Wi-Fi network is matched by the same stable key the summary was built with.
                // Non-VPN filtering keeps a VPN running over Wi-Fi from matching.
                matchingNetwork = wifiNetworks.firstOrNull { stableNetworkKey(it) == summary.networkKey }
                val capabilities = matchingNetwork?.let { manager.getNetworkCapabilities(it) }
                transportSsid = if (Build.VERSION.SDK_INT >= 29) {
                    (capabilities?.transportInfo as? WifiInfo)?.ssid
                } else {
                    null
                }
            } catch (error: Throwable) {
                // Any failure while querying networks yields the JSON without an SSID rather than
                // throwing.
                return androidPhysicalNetworkJson(summary, null, locationPermissionGranted)
            }
            wifiSsid = try {
                // Fall back to WifiManager only when the transport info hides the SSID and the Wi-Fi network is unambiguous.
                if (normalizeAndroidTrustSsid(transportSsid) == null && wifiNetworks.size == 1 && matchingNetwork != null) {
                    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    @Suppress("DEPRECATION")
                    wifiManager?.connectionInfo?.ssid
                } else {
                    transportSsid
                }
            } catch (error: Throwable) {
                transportSsid
            }
        }
        return androidPhysicalNetworkJson(summary, wifiSsid, locationPermissionGranted)
    }

    @Synchronized
    override fun close() {
        // The generation is bumped before unregistering, so a callback that still fires, even if
        // unregistering fails, is rejected by isCurrentGeneration.
        monitorGeneration += 1
        callback?.let { registered ->
            connectivity?.let { manager ->
                runCatching { manager.unregisterNetworkCallback(registered) }
                    .onFailure { error ->
                        TunnelLogger.w("AndroidRuntimeNetwork", "Unable to unregister Android default network callback", error)
                    }
            }
        }
        callback = null
        started = false
        lastSummary = null
        observedNetworks.clear()
        pendingInitialReplayKeys.clear()
    }

    @Synchronized
    internal fun handleNetworkUnavailable(generation: Long = monitorGeneration) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        pendingInitialReplayKeys.clear()
        val summary = emptySummary(hasLocationPermission(), currentPrivateDnsMode())
        emitSummary(summary, AndroidRuntimeNetworkReason.NETWORK_UNAVAILABLE)
    }

    @Synchronized
    internal fun rememberNetworkAvailable(
        generation: Long = monitorGeneration,
        network: Network,
    ) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        val key = stableNetworkKey(network)
        // Existing capabilities and link properties are kept; the entry is no longer treated as
        // seeded, so reconciliation will not remove it.
        observedNetworks[key] = observedNetworks[key]?.copy(
            network = network,
            seededBeforeCallback = false,
        ) ?: AndroidRuntimeNetworkObservation(network = network, seededBeforeCallback = false)
    }

    @Synchronized
    internal fun removeObservedNetwork(
        generation: Long = monitorGeneration,
        network: Network,
    ) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        val key = stableNetworkKey(network)
        observedNetworks.remove(key)
        pendingInitialReplayKeys.remove(key)
        val bestObserved = summarizeBestObservedPhysicalNetwork()
        // The lost network was the one last reported, so a replacement is always emitted.
        // NETWORK_LOST is used only when no observed network remains to report.
        val shouldEmit = lastSummary?.networkKey == key
        if (shouldEmit) {
            emitSummary(
                summary = bestObserved ?: emptySummary(hasLocationPermission(), currentPrivateDnsMode()),
                reason = if (bestObserved == null) AndroidRuntimeNetworkReason.NETWORK_LOST else null,
            )
        } else if (bestObserved != null && hasMaterialSummaryDelta(lastSummary, bestObserved)) {
            emitSummary(bestObserved, reason = null)
        }
    }

    private fun seedInitialObservedNetworks(manager: ConnectivityManager) {
        val candidates = linkedMapOf<String, Network>()
        // The active network is inserted first, so it leads the iteration order; a network also
        // listed in allNetworks collapses onto the same key instead of being seeded twice.
        runCatching { manager.activeNetwork }
            .getOrNull()
            ?.let { candidates[stableNetworkKey(it)] = it }
        runCatching { manager.allNetworks }
            .getOrNull()
            ?.forEach { candidates[stableNetworkKey(it)] = it }
        for ((key, network) in candidates) {
            // A network whose capabilities cannot be read is not seeded; a later callback can
            // still add it.
            val capabilities = runCatching { manager.getNetworkCapabilities(network) }.getOrNull() ?: continue
            val linkProperties = runCatching { manager.getLinkProperties(network) }.getOrNull()
            if (!isVpnSelfNetworkCandidate(summarizeNetwork(network, capabilities, linkProperties))) {
                observedNetworks[key] = AndroidRuntimeNetworkObservation(
                    network = network,
                    capabilities = capabilities,
                    linkProperties = linkProperties,
                    accessBlocked = false,
                    seededBeforeCallback = true,
                    callbackCapabilitiesObserved = false,
                    callbackLinkPropertiesObserved = false,
                )
                pendingInitialReplayKeys.add(key)
            }
        }
    }

    private fun reconcilePostRegistrationNetworks(
        manager: ConnectivityManager,
    ) {
        val activeKeys = linkedSetOf<String>()
        runCatching { manager.activeNetwork }
            .getOrNull()
            ?.let { activeKeys += stableNetworkKey(it) }
        runCatching { manager.allNetworks }
            .getOrNull()
            ?.forEach { activeKeys += stableNetworkKey(it) }

        // Only entries still flagged as seeded are candidates; any network a callback has touched
        // has seededBeforeCallback set to false and survives. Keys are copied first so the map is
        // not mutated while it is being iterated.
        observedNetworks
            .filter { it.value.seededBeforeCallback && it.key !in activeKeys }
            .keys
            .toList()
            .forEach { staleKey ->
                observedNetworks.remove(staleKey)
                pendingInitialReplayKeys.remove(staleKey)
            }
    }

    @Synchronized
    internal fun updateObservedNetwork(
        generation: Long = monitorGeneration,
        network: Network,
        networkCapabilities: NetworkCapabilities?,
        linkProperties: LinkProperties?,
        accessBlocked: Boolean? = null,
        defaultReason: AndroidRuntimeNetworkReason?,
    ) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        val key = stableNetworkKey(network)
        val previousObservation = observedNetworks[key]
        // Both flags are sticky: once a callback has delivered capabilities or link properties for
        // a key, later partial updates cannot clear them.
        val callbackCapabilitiesObserved = previousObservation?.callbackCapabilitiesObserved == true ||
            networkCapabilities != null
        val callbackLinkPropertiesObserved = previousObservation?.callbackLinkPropertiesObserved == true ||
            linkProperties != null
        // Each callback supplies only one field, so null arguments keep the previous value.
        // accessBlocked defaults to false when it has never been reported.
        val mergedObservation = AndroidRuntimeNetworkObservation(
            network = network,
            capabilities = networkCapabilities ?: previousObservation?.capabilities,
            linkProperties = linkProperties ?: previousObservation?.linkProperties,
            accessBlocked = accessBlocked ?: previousObservation?.accessBlocked ?: false,
            seededBeforeCallback = false,
            callbackCapabilitiesObserved = callbackCapabilitiesObserved,
            callbackLinkPropertiesObserved = callbackLinkPropertiesObserved,
        )
        observedNetworks[key] = mergedObservation
        // A seeded key leaves the replay set only after callbacks have delivered both capabilities
        // and link properties, not merely the seeded copies.
        if (
            mergedObservation.capabilities != null &&
            mergedObservation.linkProperties != null &&
            callbackCapabilitiesObserved &&
            callbackLinkPropertiesObserved
        ) {
            pendingInitialReplayKeys.remove(key)
        }

        // Without capabilities, for example after onAvailable or a blocked-status change alone,
        // nothing is emitted yet.
        val currentNetworkSummary = mergedObservation.capabilities?.let { capabilities ->
            summarizeNetwork(
                network = network,
                networkCapabilities = capabilities,
                linkProperties = mergedObservation.linkProperties,
                accessBlocked = mergedObservation.accessBlocked,
            )
        } ?: return
        // A network matching the VPN self check is dropped from tracking and from the replay set
        // but still emitted. emitSummary leaves lastSummary unchanged when the event is classified
        // as VPN_SELF_NETWORK_IGNORED.
        if (isVpnSelfNetworkCandidate(currentNetworkSummary)) {
            observedNetworks.remove(key)
            pendingInitialReplayKeys.remove(key)
            emitSummary(currentNetworkSummary, defaultReason)
            return
        }
        val bestObserved = summarizeBestObservedPhysicalNetwork() ?: currentNetworkSummary
        // While any seeded network still awaits its callback replay, updates emit only on a
        // material change. Once the set is empty, a network seeded before registration emits only
        // after its link properties have also arrived through a callback.
        val shouldEmitDuringInitialReplay =
            pendingInitialReplayKeys.isEmpty() &&
                (previousObservation?.seededBeforeCallback != true || callbackLinkPropertiesObserved)
        if (
            shouldEmitDuringInitialReplay ||
            hasMaterialSummaryDelta(lastSummary, bestObserved)
        ) {
            // The reason only applies when the updated network is the one being reported; a change
            // on another network that shifts the best choice is emitted without a reason.
            emitSummary(bestObserved, reason = if (bestObserved.networkKey == key) defaultReason else null)
        }
    }

    @Synchronized
    internal fun updateObservedNetworkBlocked(
        generation: Long = monitorGeneration,
        network: Network,
        accessBlocked: Boolean,
    ) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        updateObservedNetwork(
            generation = generation,
            network = network,
            networkCapabilities = null,
            linkProperties = null,
            accessBlocked = accessBlocked,
            defaultReason = null,
        )
    }

    private fun summarizeActiveNetwork(manager: ConnectivityManager): AndroidRuntimeNetworkCapabilitiesSummary {
        val active = manager.activeNetwork
        val activeSummary = active?.let { network ->
            summarizeNetwork(
                network = network,
                networkCapabilities = manager.getNetworkCapabilities(network),
                linkProperties = manager.getLinkProperties(network),
            )
        }
        // A preferred active network is returned without scanning allNetworks. Otherwise it
        // competes with every other network, and its key is skipped to avoid counting it twice.
        if (activeSummary != null && isPreferredPhysicalNetworkCandidate(activeSummary)) {
            return activeSummary
        }
        val candidates = buildList {
            if (activeSummary != null) {
                add(activeSummary)
            }
            val activeKey = active?.let { stableNetworkKey(it) }
            manager.allNetworks.forEach { network ->
                if (stableNetworkKey(network) != activeKey) {
                    add(
                        summarizeNetwork(
                            network = network,
                            networkCapabilities = manager.getNetworkCapabilities(network),
                            linkProperties = manager.getLinkProperties(network),
                        ),
                    )
                }
            }
        }
        // If no candidate qualifies, the active network is still reported, and with no active
        // network an empty summary is returned.
        return selectBestAndroidPhysicalNetworkSummary(candidates)
            ?: activeSummary
            ?: emptySummary(hasLocationPermission(), currentPrivateDnsMode())
    }

    private fun summarizeBestObservedPhysicalNetwork(): AndroidRuntimeNetworkCapabilitiesSummary? {
        val candidates = observedNetworks.values.mapNotNull { observation ->
            val capabilities = observation.capabilities ?: return@mapNotNull null
            summarizeNetwork(
                network = observation.network,
                networkCapabilities = capabilities,
                linkProperties = observation.linkProperties,
                accessBlocked = observation.accessBlocked,
            )
        }
        return selectBestAndroidPhysicalNetworkSummary(candidates)
    }

    private fun summarizeNetwork(
        network: Network,
        networkCapabilities: NetworkCapabilities?,
        linkProperties: LinkProperties?,
        accessBlocked: Boolean = false,
    ): AndroidRuntimeNetworkCapabilitiesSummary {
        val privateDnsMode = currentPrivateDnsMode()
        if (networkCapabilities == null) {
            // Missing capabilities still produce a summary keyed to this network, so removal and
            // reporting can match it by networkKey.
            return emptySummary(hasLocationPermission(), privateDnsMode).copy(networkKey = stableNetworkKey(network))
        }
        val locationPermissionGranted = hasLocationPermission()
        val transport = networkCapabilities.classifyTransport()
        val hasInternetCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val sdkInt = Build.VERSION.SDK_INT
        // NOT_SUSPENDED and NOT_ROAMING exist only from API 28. Below that, the network counts as
        // not suspended and roaming is null, meaning unknown.
        val notSuspended = sdkInt < 28 ||
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        val metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val roaming = if (sdkInt >= 28) {
            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        } else {
            null
        }
        val linkSummary = linkProperties.summarizeLinkProperties(privateDnsMode)
        return AndroidRuntimeNetworkCapabilitiesSummary(
            stableNetworkKey(network),
            transport,
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED),
            notSuspended,
            accessBlocked,
            metered,
            roaming,
            locationPermissionGranted,
            hasInternetCapability,
            linkSummary.dnsServerCount,
            linkSummary.routeCount,
            linkSummary.mtu,
            linkSummary.privateDnsActive,
            privateDnsMode,
            linkSummary.signature,
        )
    }

    private fun hasLocationPermission(): Boolean =
        permissionChecker(Manifest.permission.ACCESS_FINE_LOCATION) ||
            permissionChecker(Manifest.permission.ACCESS_COARSE_LOCATION)

    // Callbacks capture the generation from the start() that registered them. After close() or a
    // later start(), their events fail this check and are dropped.
    private fun isCurrentGeneration(generation: Long): Boolean = started && generation == monitorGeneration

    @Synchronized
    private fun emitSummary(
        summary: AndroidRuntimeNetworkCapabilitiesSummary,
        reason: AndroidRuntimeNetworkReason?,
    ) {
        val event = classifyAndroidRuntimeNetworkEvent(
            previous = lastSummary,
            current = summary,
            reason = reason,
            nowMs = clock.nowMs(),
        )
        // An ignored VPN self-network event must not become the baseline for the next comparison,
        // so lastSummary keeps the previous physical network.
        if (event.reason != AndroidRuntimeNetworkReason.VPN_SELF_NETWORK_IGNORED) {
            lastSummary = summary
        }
        onEvent(event)
    }

    private fun currentPrivateDnsMode(): String =
        normalizeAndroidPrivateDnsMode(runCatching(privateDnsModeReader).getOrNull())

    companion object {
        private fun Context.isPermissionGranted(permission: String): Boolean =
            PermissionCompat.check(this, permission) == PackageManager.PERMISSION_GRANTED

        private fun Context.privateDnsModeFor(): String =
            readConfiguredAndroidPrivateDnsMode(applicationContext)
    }
}
