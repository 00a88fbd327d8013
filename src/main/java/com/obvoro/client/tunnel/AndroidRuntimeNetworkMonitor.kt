/*
 * Watches Android's non-VPN networks through ConnectivityManager and turns each change into an
 * AndroidRuntimeNetworkEvent carrying a reason plus reconnect and mark-unavailable flags. start
 * seeds an observation map from the networks present before registration, emits an initial
 * summary, registers a callback, then prunes seeded entries that no longer exist. Callback
 * handlers merge capabilities, link properties and blocked state into that map, pick the
 * highest-scoring physical candidate, and hand it to emitSummary, which classifies it against the
 * last emitted summary. A generation counter bumped by start and close turns callbacks from an
 * earlier registration into no-ops. readPhysicalNetworkJson separately queries the manager for a
 * one-shot JSON snapshot, optionally with a Wi-Fi SSID identity.
 */
package com.obvoro.client.tunnel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.io.Closeable
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import org.json.JSONObject
import androidx.core.content.ContextCompat

/**
 * The default permissionChecker and privateDnsModeReader read the given context; tests can inject
 * lambdas instead. onEvent is invoked from emitSummary while the monitor's lock is held, so a
 * listener runs inside the same critical section as the callback that produced the event.
 */
class AndroidRuntimeNetworkMonitor(
    context: Context,
    private val clock: Clock = SystemClock,
    private val permissionChecker: (String) -> Boolean = { permission -> context.isPermissionGranted(permission) },
    private val privateDnsModeReader: () -> String = { context.privateDnsModeFor() },
    private val onEvent: (AndroidRuntimeNetworkEvent) -> Unit,
) : Closeable {
    // Used for the WifiManager lookup in readPhysicalNetworkJson and as the source of the
    // ConnectivityManager below.
    private val appContext = context.applicationContext
    // The safe cast yields null if the service is absent; start then reports
    // CALLBACK_REGISTRATION_FAILED, and readPhysicalNetworkJson produces a JSON with a null
    // summary.
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Set only after a registration succeeds, so close unregisters only a callback the manager
    // actually accepted.
    private var callback: ConnectivityManager.NetworkCallback? = null
    // Baseline for classifying the next event and for material-delta checks; it is not replaced by
    // events classified as VPN_SELF_NETWORK_IGNORED, and close resets it to null.
    private var lastSummary: AndroidRuntimeNetworkCapabilitiesSummary? = null
    // Stays true after start even when start bails out early on a missing permission or manager,
    // so a second start is a no-op until close runs.
    private var started = false

    // Bumped on every start/close so that callbacks from an older registration are ignored.
    private var monitorGeneration = 0L
    // Keyed by stableNetworkKey and kept in insertion order; that order decides ties in
    // selectBestAndroidPhysicalNetworkSummary, where the first entry with the top score wins.
    private val observedNetworks = linkedMapOf<String, AndroidRuntimeNetworkObservation>()
    // Keys seeded before registration that have not yet received both capabilities and link
    // properties via the callback; while any remain, updateObservedNetwork emits only on a
    // material delta.
    private val pendingInitialReplayKeys = linkedSetOf<String>()

    @Synchronized
    fun start() {
        // Idempotent: repeated calls leave the running registration and its generation untouched.
        if (started) {
            return
        }
        started = true
        // The new generation is captured by every handler of this registration, so a handler
        // belonging to an earlier start or to a closed monitor is rejected by isCurrentGeneration.
        monitorGeneration += 1
        val generation = monitorGeneration
        observedNetworks.clear()
        pendingInitialReplayKeys.clear()
        // Without ACCESS_NETWORK_STATE no callback is registered; a single unavailable summary is
        // emitted and nothing more arrives until close and a new start.
        if (!permissionChecker(Manifest.permission.ACCESS_NETWORK_STATE)) {
            emitSummary(
                emptySummary(false, currentPrivateDnsMode()),
                AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING,
            )
            return
        }
        val manager = connectivity
        if (manager == null) {
            emitSummary(
                emptySummary(false, currentPrivateDnsMode()),
                AndroidRuntimeNetworkReason.CALLBACK_REGISTRATION_FAILED,
            )
            return
        }
        // Seeding must precede the first emission so the INITIAL event can come from the observed
        // map; summarizeActiveNetwork is only the fallback when no seeded network is a physical
        // candidate.
        seedInitialObservedNetworks(manager)
        val bestObserved = summarizeBestObservedPhysicalNetwork()
        emitSummary(
            summary = bestObserved ?: summarizeActiveNetwork(manager),
            reason = AndroidRuntimeNetworkReason.INITIAL,
        )
        // Every handler forwards the generation captured above; capability updates carry no
        // default reason, while link-property updates carry DNS_ROUTE_CHANGED for the classifier
        // to confirm or discard.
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
            // Returns false only when both the filtered and the default-network registration fail;
            // a SecurityException from either propagates to the catch below.
            val registered = registerPhysicalNetworkCallback(manager, networkCallback)
            if (registered) {
                callback = networkCallback
                // Runs after registration so any seeded network that disappeared in the gap before
                // the callback existed is dropped instead of waiting forever for a replay.
                reconcilePostRegistrationNetworks(manager)
            } else {
                // With no callback, nothing will ever confirm the seeded keys, so the replay gate
                // is cleared and a summary from a direct manager query is emitted.
                pendingInitialReplayKeys.clear()
                emitSummary(
                    summary = summarizeActiveNetwork(manager),
                    reason = AndroidRuntimeNetworkReason.CALLBACK_REGISTRATION_FAILED,
                )
            }
        } catch (securityError: SecurityException) {
            // Whatever was emitted as INITIAL is followed by an unavailable summary; callback
            // stays null, so close has nothing to unregister.
            pendingInitialReplayKeys.clear()
            TunnelLogger.w("AndroidRuntimeNetwork", "ACCESS_NETWORK_STATE denied for Android network monitor", securityError)
            emitSummary(
                emptySummary(false, currentPrivateDnsMode()),
                AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING,
            )
        }
    }

    // Queries the manager directly on every call and reads neither the observed map nor
    // lastSummary; any exception while summarizing yields a null summary, which renders as type
    // "none" with available false.
    fun readPhysicalNetworkJson(): String {
        val manager = connectivity
        val summary = if (manager != null && permissionChecker(Manifest.permission.ACCESS_NETWORK_STATE)) {
            runCatching { summarizeActiveNetwork(manager) }.getOrNull()
        } else {
            null
        }
        // Passed through unchanged to the JSON builder, which also uses it to decide whether an
        // SSID may appear.
        val locationPermissionGranted = hasWifiIdentityPermission(permissionChecker)
        var wifiSsid: String? = null
        // The SSID is only looked up when the chosen network is Wi-Fi and the identity permission
        // is held; otherwise wifiSsid stays null.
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
                // Only non-VPN Wi-Fi networks are considered, and the summary's key is matched
                // against them to find the network whose transport info is read.
                wifiNetworks = manager.allNetworks.filter { network ->
                    val capabilities = manager.getNetworkCapabilities(network)
                    capabilities != null &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }
                matchingNetwork = wifiNetworks.firstOrNull { stableNetworkKey(it) == summary.networkKey }
                val capabilities = matchingNetwork?.let { manager.getNetworkCapabilities(it) }
                // transportInfo exists only from API 29; below that transportSsid is null, so the
                // WifiManager fallback is considered whenever exactly one Wi-Fi network matches.
                transportSsid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    (capabilities?.transportInfo as? WifiInfo)?.ssid
                } else {
                    null
                }
            } catch (error: Throwable) {
                // An enumeration failure still produces JSON, only without an SSID.
                return androidPhysicalNetworkJson(summary, null, locationPermissionGranted)
            }
            wifiSsid = try {
                // Fall back to WifiManager only when the transport info hides the SSID and the Wi-Fi network is unambiguous.
                if (normalizeAndroidTrustSsid(transportSsid) == null && wifiNetworks.size == 1 && matchingNetwork != null) {
                    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    @Suppress("DEPRECATION")
                    wifiManager?.connectionInfo?.ssid
                } else {
                    // With two Wi-Fi networks and a hidden SSID the raw transport value is kept;
                    // androidPhysicalNetworkJson normalizes it again, so an unreadable value ends
                    // up as a null identity.
                    transportSsid
                }
            } catch (error: Throwable) {
                transportSsid
            }
        }
        // The builder drops the SSID unless the summary is a physical Wi-Fi candidate and
        // permission is granted, so wifiSsid is never trusted on its own.
        return androidPhysicalNetworkJson(summary, wifiSsid, locationPermissionGranted)
    }

    @Synchronized
    override fun close() {
        // Bumping first ensures that callbacks already queued for the old registration fail
        // isCurrentGeneration even before unregistering completes.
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
        // Clearing the replay gate lets the next capability update emit immediately instead of
        // waiting on seeded networks.
        pendingInitialReplayKeys.clear()
        val summary = emptySummary(false, currentPrivateDnsMode())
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
        // A new entry is built from the network alone, relying on the observation's defaults for
        // the other fields; nothing is emitted here.
        val key = stableNetworkKey(network)
        // An existing entry keeps its capabilities and link properties, but clearing
        // seededBeforeCallback means reconcile will not prune it and the replay gate no longer
        // waits on link properties for it.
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
        // The lost key also leaves the replay gate, so a vanished seeded network cannot hold back
        // later emissions.
        val key = stableNetworkKey(network)
        observedNetworks.remove(key)
        pendingInitialReplayKeys.remove(key)
        val bestObserved = summarizeBestObservedPhysicalNetwork()
        // Emission is forced only when the lost network was the one last reported; e.g. losing
        // Wi-Fi key A while cellular key B is observed emits B with a null reason, which the
        // classifier turns into DEFAULT_NETWORK_CHANGED because the key differs.
        val shouldEmit = lastSummary?.networkKey == key
        if (shouldEmit) {
            emitSummary(
                summary = bestObserved ?: emptySummary(false, currentPrivateDnsMode()),
                reason = if (bestObserved == null) AndroidRuntimeNetworkReason.NETWORK_LOST else null,
            )
        } else if (bestObserved != null && hasMaterialSummaryDelta(lastSummary, bestObserved)) {
            emitSummary(bestObserved, reason = null)
        }
    }

    private fun seedInitialObservedNetworks(manager: ConnectivityManager) {
        // Deduplicated by key with the active network first, so it leads insertion order and wins
        // score ties; each manager call is wrapped so a failing query just contributes nothing.
        val candidates = linkedMapOf<String, Network>()
        runCatching { manager.activeNetwork }
            .getOrNull()
            ?.let { candidates[stableNetworkKey(it)] = it }
        runCatching { manager.allNetworks }
            .getOrNull()
            ?.forEach { candidates[stableNetworkKey(it)] = it }
        for ((key, network) in candidates) {
            // Networks whose capabilities cannot be read are skipped rather than seeded with empty
            // data.
            val capabilities = runCatching { manager.getNetworkCapabilities(network) }.getOrNull() ?: continue
            val linkProperties = runCatching { manager.getLinkProperties(network) }.getOrNull()
            // VPN networks are never seeded, so the tunnel's own interface cannot become the
            // INITIAL summary.
            if (!summarizeNetwork(network, capabilities, linkProperties).isVpnSelfNetworkCandidate()) {
                // accessBlocked starts false because blocked status is only reported via the
                // callback; both callback flags start false so the replay gate stays closed until
                // real callbacks arrive.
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

        // Only entries still marked as seeded are eligible; any entry touched by a callback has
        // the flag cleared. If both manager queries fail, activeKeys is empty and every
        // still-seeded entry is removed.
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
        // Each flag stays true once set, so a later update carrying only one kind of data does not
        // reopen the gate.
        val callbackCapabilitiesObserved = previousObservation?.callbackCapabilitiesObserved == true ||
            networkCapabilities != null
        val callbackLinkPropertiesObserved = previousObservation?.callbackLinkPropertiesObserved == true ||
            linkProperties != null
        // Merge rule: a null argument keeps the previous value, and accessBlocked falls back to
        // false. E.g. a capabilities callback followed by a link-properties callback produces one
        // observation holding both.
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
        // Seeded values do not count: a key leaves the gate only after both capabilities and link
        // properties have come through the callback.
        if (
            mergedObservation.capabilities != null &&
            mergedObservation.linkProperties != null &&
            callbackCapabilitiesObserved &&
            callbackLinkPropertiesObserved
        ) {
            pendingInitialReplayKeys.remove(key)
        }

        // Without capabilities from either this update or an earlier one, the merged entry is
        // stored but nothing is emitted.
        val currentNetworkSummary = mergedObservation.capabilities?.let { capabilities ->
            summarizeNetwork(
                network = network,
                networkCapabilities = capabilities,
                linkProperties = mergedObservation.linkProperties,
                accessBlocked = mergedObservation.accessBlocked,
            )
        } ?: return
        // A network that turns out to be a VPN is dropped from tracking and emitted as is;
        // emitSummary keeps the baseline if the classifier marks it VPN_SELF_NETWORK_IGNORED.
        if (currentNetworkSummary.isVpnSelfNetworkCandidate()) {
            observedNetworks.remove(key)
            pendingInitialReplayKeys.remove(key)
            emitSummary(currentNetworkSummary, defaultReason)
            return
        }
        // Emission reports the best physical network across all observations, not necessarily the
        // one that changed; current is used only when none qualifies.
        val bestObserved = summarizeBestObservedPhysicalNetwork() ?: currentNetworkSummary
        // While any seeded key is pending, only material deltas emit. Once the gate is empty an
        // update always emits, except for a seeded network that has not yet had link properties
        // via callback.
        val shouldEmitDuringInitialReplay =
            pendingInitialReplayKeys.isEmpty() &&
                (previousObservation?.seededBeforeCallback != true || callbackLinkPropertiesObserved)
        if (
            shouldEmitDuringInitialReplay ||
            hasMaterialSummaryDelta(lastSummary, bestObserved)
        ) {
            // The default reason is attached only when the best network is the one that changed;
            // otherwise a null reason lets the classifier compare it with the baseline.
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
        // Routed through the common merge so blocked status is combined with stored capabilities
        // and link properties; a null default reason leaves the BLOCKED/UNBLOCKED decision to the
        // classifier.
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
        // Manager exceptions are not caught here; readPhysicalNetworkJson wraps the call in
        // runCatching.
        val active = manager.activeNetwork
        val activeSummary = active?.let { network ->
            summarizeNetwork(
                network = network,
                networkCapabilities = manager.getNetworkCapabilities(network),
                linkProperties = manager.getLinkProperties(network),
            )
        }
        // A fully usable active network short-circuits the scan of the other networks.
        if (activeSummary != null && activeSummary.isPreferredPhysicalNetworkCandidate()) {
            return activeSummary
        }
        // The active summary comes first and the others are added once each by key; the final
        // fallbacks return the active network even when it is not a physical candidate, then an
        // unavailable summary.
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
        return selectBestAndroidPhysicalNetworkSummary(candidates)
            ?: activeSummary
            ?: emptySummary(false, currentPrivateDnsMode())
    }

    private fun summarizeBestObservedPhysicalNetwork(): AndroidRuntimeNetworkCapabilitiesSummary? {
        // Observations without capabilities, such as ones created only by onAvailable, are
        // skipped.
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
        // The key is kept even without capabilities, so a later summary of the same network is not
        // seen as a network change.
        if (networkCapabilities == null) {
            return emptySummary(false, privateDnsMode).copy(networkKey = stableNetworkKey(network))
        }
        val locationPermissionGranted = hasLocationPermission()
        val transport = networkCapabilities.classifyTransport()
        val hasInternetCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val sdkInt = Build.VERSION.SDK_INT
        // NOT_SUSPENDED and NOT_ROAMING are only checked on API 28 and above; below that a network
        // counts as not suspended and roaming is unknown (null).
        val notSuspended = sdkInt < 28 ||
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        // Metered is the absence of NOT_METERED, so a network reporting neither capability counts
        // as metered.
        val metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val roaming = if (sdkInt >= 28) {
            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        } else {
            null
        }
        // The private DNS mode feeds the link signature, so a mode change alters it even when
        // addresses and routes stay the same.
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

    // Either fine or coarse location counts as granted.
    private fun hasLocationPermission(): Boolean =
        permissionChecker(Manifest.permission.ACCESS_FINE_LOCATION) ||
            permissionChecker(Manifest.permission.ACCESS_COARSE_LOCATION)

    // Both conditions are needed: close resets started, while a newer start changes the
    // generation.
    private fun isCurrentGeneration(generation: Long): Boolean = started && generation == monitorGeneration

    @Synchronized
    private fun emitSummary(
        summary: AndroidRuntimeNetworkCapabilitiesSummary,
        reason: AndroidRuntimeNetworkReason?,
    ) {
        // Classification compares with lastSummary, which is still the previous value at this
        // point; the timestamp comes from the injected clock.
        val event = classifyAndroidRuntimeNetworkEvent(
            previous = lastSummary,
            current = summary,
            reason = reason,
            timestampMillis = clock.nowMs(),
        )
        // VPN events are still delivered to the listener, but keeping the old baseline means the
        // next physical update is compared with the last physical network.
        if (event.reason != AndroidRuntimeNetworkReason.VPN_SELF_NETWORK_IGNORED) {
            lastSummary = summary
        }
        onEvent(event)
    }

    private fun currentPrivateDnsMode(): String =
        normalizeAndroidPrivateDnsMode(runCatching(privateDnsModeReader).getOrNull())

    companion object {
        private fun Context.isPermissionGranted(permission: String): Boolean =
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

        private fun Context.privateDnsModeFor(): String =
            applicationContext.readConfiguredAndroidPrivateDnsMode()
    }
}

/**
 * Log tag used by the registration helper below.
 */
private const val ANDROID_RUNTIME_NETWORK_TAG = "AndroidRuntimeNetwork"

internal fun androidPhysicalNetworkJson(
    summary: AndroidRuntimeNetworkCapabilitiesSummary?,
    ssid: String?,
    locationPermissionGranted: Boolean
): String {
    // Only a physical candidate gets an attachment_id and available true; e.g. a null summary
    // yields type "none", attachment_id null, available false and monitoring_supported false.
    val physicalCandidate = summary?.isPhysicalNetworkCandidate() == true
    val identitySsid = if (physicalCandidate && summary?.transport == AndroidRuntimeNetworkTransport.WIFI && locationPermissionGranted) {
        normalizeAndroidTrustSsid(ssid)
    } else {
        null
    }
    return JSONObject().apply {
        put("platform", "android")
        put("type", when (summary?.transport) {
            AndroidRuntimeNetworkTransport.ETHERNET -> "ethernet"
            AndroidRuntimeNetworkTransport.WIFI -> "wifi"
            AndroidRuntimeNetworkTransport.CELLULAR -> "mobile"
            else -> "none"
        })
        put("attachment_id", if (physicalCandidate) summary?.networkKey else JSONObject.NULL)
        put("available", physicalCandidate)
        // validated here means fully usable, so a validated network behind a captive portal or
        // blocked reports false.
        put("validated", physicalCandidate && summary?.isUsablePhysicalNetworkCandidate() == true)
        put("captive_portal", summary?.captivePortal == true)
        put("identity", if (identitySsid == null) {
            JSONObject.NULL
        } else {
            JSONObject().apply {
                put("platform", "android")
                put("kind", "wifiSsid")
                // The id is the Base64 of the SSID's UTF-8 bytes, while label holds the same SSID
                // as plain text.
                put("id", Base64.getEncoder().encodeToString(identitySsid.toByteArray(Charsets.UTF_8)))
                put("label", identitySsid)
            }
        })
        put("capabilities", JSONObject().apply {
            put("monitoring_supported", summary != null)
            put("internet_validation_supported", true)
            put("captive_portal_detection_supported", true)
            put("wifi_identity_supported", true)
            // needs_location reflects whether wifiIdentityLocationPermission names a permission,
            // and location_permission_granted is reported true only when one is needed and
            // granted.
            val needsLocation = wifiIdentityLocationPermission() != null
            put("needs_location_for_wifi_identity", needsLocation)
            put("location_permission_granted", needsLocation && locationPermissionGranted)
            put("background_auto_connect_supported", false)
        })
    }.toString()
}

internal fun classifyAndroidRuntimeNetworkEvent(
    previous: AndroidRuntimeNetworkCapabilitiesSummary?,
    current: AndroidRuntimeNetworkCapabilitiesSummary,
    reason: AndroidRuntimeNetworkReason? = null,
    timestampMillis: Long = 0L
): AndroidRuntimeNetworkEvent {
    // Branch order is the priority. Setup failure reasons pass through; an available VPN summary
    // becomes VPN_SELF_NETWORK_IGNORED; DEFAULT_NETWORK_AVAILABLE is refined into the first
    // matching transition; DNS_ROUTE_CHANGED survives only if topology changed; any other explicit
    // reason passes through unchanged.
    val emittedReason = when {
        reason == AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING -> reason
        reason == AndroidRuntimeNetworkReason.CALLBACK_REGISTRATION_FAILED -> reason
        reason == AndroidRuntimeNetworkReason.LOCATION_PERMISSION_MISSING -> reason
        current.networkAvailable && current.isVpnSelfNetworkCandidate() -> AndroidRuntimeNetworkReason.VPN_SELF_NETWORK_IGNORED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkBlocked(current) -> AndroidRuntimeNetworkReason.NETWORK_BLOCKED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkUnblocked(current) -> AndroidRuntimeNetworkReason.NETWORK_UNBLOCKED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkRestricted(current) -> AndroidRuntimeNetworkReason.NETWORK_RESTRICTED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkUnrestricted(current) -> AndroidRuntimeNetworkReason.NETWORK_UNRESTRICTED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkSuspended(current) -> AndroidRuntimeNetworkReason.NETWORK_SUSPENDED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkResumed(current) -> AndroidRuntimeNetworkReason.NETWORK_RESUMED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            current.captivePortal && previous?.captivePortal != true -> AndroidRuntimeNetworkReason.CAPTIVE_PORTAL_DETECTED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            !current.captivePortal && previous?.captivePortal == true && current.isUsablePhysicalNetworkCandidate() -> AndroidRuntimeNetworkReason.CAPTIVE_PORTAL_CLEARED
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            previous.isAndroidNetworkValidationLost(current) -> AndroidRuntimeNetworkReason.NETWORK_VALIDATION_LOST
        reason == AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE &&
            isDefaultAndroidNetworkChanged(previous, current) -> AndroidRuntimeNetworkReason.DEFAULT_NETWORK_CHANGED
        reason == AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED &&
            previous.hasDnsOrRouteTopologyChanged(current) -> {
            AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED
        }
        reason != null && reason != AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED -> reason
        // From here on the reason was null or an unconfirmed DNS_ROUTE_CHANGED, so the transition
        // is derived from previous and current alone.
        !current.networkAvailable -> {
            if (previous?.networkAvailable == true) {
                AndroidRuntimeNetworkReason.NETWORK_LOST
            } else {
                AndroidRuntimeNetworkReason.NETWORK_UNAVAILABLE
            }
        }
        previous.isAndroidNetworkBlocked(current) -> AndroidRuntimeNetworkReason.NETWORK_BLOCKED
        previous.isAndroidNetworkUnblocked(current) -> AndroidRuntimeNetworkReason.NETWORK_UNBLOCKED
        previous.isAndroidNetworkRestricted(current) -> AndroidRuntimeNetworkReason.NETWORK_RESTRICTED
        previous.isAndroidNetworkUnrestricted(current) -> AndroidRuntimeNetworkReason.NETWORK_UNRESTRICTED
        previous.isAndroidNetworkSuspended(current) -> AndroidRuntimeNetworkReason.NETWORK_SUSPENDED
        previous.isAndroidNetworkResumed(current) -> AndroidRuntimeNetworkReason.NETWORK_RESUMED
        current.captivePortal && previous?.captivePortal != true -> AndroidRuntimeNetworkReason.CAPTIVE_PORTAL_DETECTED
        !current.captivePortal && previous?.captivePortal == true && current.isUsablePhysicalNetworkCandidate() -> AndroidRuntimeNetworkReason.CAPTIVE_PORTAL_CLEARED
        previous.isAndroidNetworkValidationLost(current) -> AndroidRuntimeNetworkReason.NETWORK_VALIDATION_LOST
        // E.g. previous validated Wi-Fi key A, current usable cellular key B, reason null: no
        // block, restriction, suspension, portal or validation-loss check matches, and the
        // differing keys give DEFAULT_NETWORK_CHANGED, which recommends a reconnect.
        isDefaultAndroidNetworkChanged(previous, current) -> AndroidRuntimeNetworkReason.DEFAULT_NETWORK_CHANGED
        reason == AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED &&
            previous.hasDnsOrRouteTopologyChanged(current) -> AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED
        // A first usable network, or one becoming validated, is reported as
        // VALIDATED_NETWORK_AVAILABLE, but only once nothing earlier in the list matched.
        current.isUsablePhysicalNetworkCandidate() &&
            previous?.validated != true -> AndroidRuntimeNetworkReason.VALIDATED_NETWORK_AVAILABLE
        current.transport == AndroidRuntimeNetworkTransport.WIFI && !current.locationPermissionGranted -> {
            AndroidRuntimeNetworkReason.LOCATION_PERMISSION_MISSING
        }
        !current.networkAvailable -> AndroidRuntimeNetworkReason.NETWORK_UNAVAILABLE
        else -> AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE
    }
    // Both flags derive only from the final reason, so refining the reason above also changes
    // whether a reconnect is requested.
    return AndroidRuntimeNetworkEvent(
        reason = emittedReason,
        previousTransport = previous?.transport,
        current = current,
        reconnectRecommended = shouldReconnectForAndroidRuntimeNetworkReason(emittedReason),
        markNetworkUnavailable = shouldMarkAndroidRuntimeNetworkUnavailable(emittedReason),
        timestampMs = timestampMillis
    )
}

/**
 * Physical means available, has internet, carries NOT_VPN and is not VPN transport; it ignores
 * validation, restriction, suspension and blocking.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary.isPhysicalNetworkCandidate(): Boolean =
    networkAvailable && hasInternetCapability && hasNotVpnCapability &&
        transport != AndroidRuntimeNetworkTransport.VPN

internal fun AndroidRuntimeNetworkCapabilitiesSummary.isPreferredPhysicalNetworkCandidate(): Boolean =
    isUsablePhysicalNetworkCandidate()

/**
 * Usable adds every health condition on top of being physical: unrestricted, validated, no captive
 * portal, not suspended and not blocked.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary.isUsablePhysicalNetworkCandidate(): Boolean =
    isPhysicalNetworkCandidate() &&
        hasNotRestrictedCapability &&
        validated &&
        !captivePortal &&
        hasNotSuspendedCapability &&
        !accessBlocked

/**
 * Either signal is enough, so a network with a physical transport but lacking NOT_VPN still counts
 * as a VPN.
 */
internal fun AndroidRuntimeNetworkCapabilitiesSummary.isVpnSelfNetworkCandidate(): Boolean =
    transport == AndroidRuntimeNetworkTransport.VPN || !hasNotVpnCapability

internal fun normalizeAndroidPrivateDnsMode(
    raw: String?,
    sdkInt: Int = Build.VERSION.SDK_INT
): String {
    // Below API 28 the result is always "unknown", whatever the raw value.
    if (sdkInt < 28) {
        return "unknown"
    }
    // Trimmed and lowercased with a fixed locale, e.g. " Hostname " becomes "hostname"; any other
    // value becomes "unknown".
    return when (raw?.trim()?.lowercase(Locale.US)) {
        "off" -> "off"
        "opportunistic" -> "opportunistic"
        "hostname" -> "hostname"
        else -> "unknown"
    }
}

internal fun LinkProperties?.summarizeLinkProperties(
    privateDnsMode: String = "unknown"
): LinkPropertiesPrivacySummary {
    if (this == null) {
        return LinkPropertiesPrivacySummary()
    }
    // privateDnsActive needs API 28 and MTU needs API 29; an MTU of 0 or less becomes null so it
    // is ignored in topology comparisons.
    val privateDnsActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) this.isPrivateDnsActive else null
    val mtuValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        this.mtu.takeIf { it > 0 }
    } else {
        null
    }
    return LinkPropertiesPrivacySummary(
        dnsServerCount = dnsServers.size,
        routeCount = routes.size,
        mtu = mtuValue,
        privateDnsActive = privateDnsActive,
        signature = stableLinkPropertiesSignature(this, privateDnsActive, privateDnsMode, mtuValue)
    )
}

private fun stableLinkPropertiesSignature(
    linkProperties: LinkProperties,
    privateDnsActive: Boolean?,
    privateDnsMode: String,
    mtu: Int?
): String {
    // Server addresses and routes are sorted before joining, so a reordering alone keeps the same
    // signature.
    val dnsServers = linkProperties.dnsServers
        .mapNotNull { it?.hostAddress }
        .sorted()
        .joinToString(",")
    val routes = linkProperties.routes.map { it.toString() }.sorted().joinToString(",")
    val raw = listOf(
        "dns=$dnsServers",
        "routes=$routes",
        "mtu=${mtu ?: "unknown"}",
        "privateDns=${privateDnsActive ?: "unknown"}",
        "privateDnsMode=$privateDnsMode"
    ).joinToString("|")
    // The hex SHA-256 of the joined fields is cut to its first 16 characters, i.e. 64 bits, and is
    // compared only for equality.
    return MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8))
        .let { digest ->
            digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
        .take(16)
}

/**
 * Derived from Network.hashCode, so equal Network objects map to the same key across callbacks and
 * direct queries.
 */
internal fun stableNetworkKey(network: Network): String =
    "android-network-${network.hashCode()}"

/**
 * Only availability, location permission and private DNS mode are set; every other field keeps the
 * summary's defaults, including a null network key.
 */
internal fun emptySummary(
    networkAvailable: Boolean,
    privateDnsMode: String = "unknown"
): AndroidRuntimeNetworkCapabilitiesSummary =
    AndroidRuntimeNetworkCapabilitiesSummary(
        networkAvailable = networkAvailable,
        locationPermissionGranted = false,
        privateDnsMode = privateDnsMode
    )

/**
 * Weights make health dominate transport: a usable validated Wi-Fi scores
 * 2000+1000+500+100+75+60+55+50+20+10+2 = 3872, while an unvalidated Ethernet with everything else
 * fine scores 100+75+60+55+50+20+10+3 = 373.
 */
private fun scoreAndroidPhysicalNetworkSummary(
    summary: AndroidRuntimeNetworkCapabilitiesSummary
): Int {
    var total = 0
    if (summary.isUsablePhysicalNetworkCandidate()) total += 2_000
    if (summary.validated && !summary.captivePortal) total += 1_000
    if (summary.validated) total += 500
    if (!summary.captivePortal) total += 100
    if (summary.hasNotSuspendedCapability) total += 75
    if (summary.hasNotRestrictedCapability) total += 60
    if (!summary.accessBlocked) total += 55
    if (summary.hasNotVpnCapability) total += 50
    if (summary.hasInternetCapability) total += 20
    if (summary.networkAvailable) total += 10
    total += when (summary.transport) {
        AndroidRuntimeNetworkTransport.ETHERNET -> 3
        AndroidRuntimeNetworkTransport.WIFI -> 2
        AndroidRuntimeNetworkTransport.CELLULAR -> 1
        else -> 0
    }
    return total
}

internal fun selectBestAndroidPhysicalNetworkSummary(
    summaries: Iterable<AndroidRuntimeNetworkCapabilitiesSummary>
): AndroidRuntimeNetworkCapabilitiesSummary? =
    summaries.fold(null as Pair<AndroidRuntimeNetworkCapabilitiesSummary, Int>?) { best, summary ->
        if (!summary.isPhysicalNetworkCandidate()) {
            return@fold best
        }
        val score = scoreAndroidPhysicalNetworkSummary(summary)
        when {
            best == null || score > best.second -> summary to score
            else -> best
        }
    }?.first

/**
 * Metered, roaming and location permission are not compared, so a change in only those does not
 * count as material; DNS and route changes count through the topology check.
 */
internal fun hasMaterialSummaryDelta(
    previous: AndroidRuntimeNetworkCapabilitiesSummary?,
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean =
    previous == null ||
        previous.networkKey != current.networkKey ||
        previous.transport != current.transport ||
        previous.validated != current.validated ||
        previous.captivePortal != current.captivePortal ||
            previous.hasInternetCapability != current.hasInternetCapability ||
            previous.hasNotVpnCapability != current.hasNotVpnCapability ||
            previous.hasNotRestrictedCapability != current.hasNotRestrictedCapability ||
            previous.hasNotSuspendedCapability != current.hasNotSuspendedCapability ||
            previous.accessBlocked != current.accessBlocked ||
            previous.networkAvailable != current.networkAvailable ||
        previous.hasDnsOrRouteTopologyChanged(current)

/**
 * Maps reasons that mean the path cannot carry traffic; every other reason, including null,
 * returns false.
 */
private fun shouldMarkAndroidRuntimeNetworkUnavailable(
    reason: AndroidRuntimeNetworkReason?
): Boolean = when (reason) {
    AndroidRuntimeNetworkReason.NETWORK_BLOCKED,
    AndroidRuntimeNetworkReason.NETWORK_LOST,
    AndroidRuntimeNetworkReason.NETWORK_UNAVAILABLE,
    AndroidRuntimeNetworkReason.NETWORK_VALIDATION_LOST,
    AndroidRuntimeNetworkReason.NETWORK_SUSPENDED,
    AndroidRuntimeNetworkReason.NETWORK_RESTRICTED,
    AndroidRuntimeNetworkReason.CAPTIVE_PORTAL_DETECTED -> true
    else -> false
}

/**
 * Maps reasons that mean a new or recovered path exists; every other reason, including null,
 * returns false.
 */
private fun shouldReconnectForAndroidRuntimeNetworkReason(
    reason: AndroidRuntimeNetworkReason?
): Boolean = when (reason) {
    AndroidRuntimeNetworkReason.DEFAULT_NETWORK_CHANGED,
    AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED,
    AndroidRuntimeNetworkReason.NETWORK_RESUMED,
    AndroidRuntimeNetworkReason.NETWORK_UNRESTRICTED,
    AndroidRuntimeNetworkReason.NETWORK_UNBLOCKED,
    AndroidRuntimeNetworkReason.VALIDATED_NETWORK_AVAILABLE,
    AndroidRuntimeNetworkReason.CAPTIVE_PORTAL_CLEARED -> true
    else -> false
}

/**
 * Fires only when validation is the only thing that dropped; if the network also became blocked,
 * restricted, suspended or captive, the earlier branches report that instead.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkValidationLost(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = this?.validated == true &&
    this.networkAvailable &&
    current.networkAvailable &&
    current.isPhysicalNetworkCandidate() &&
    current.hasNotRestrictedCapability &&
    current.hasNotSuspendedCapability &&
    !current.accessBlocked &&
    !current.validated &&
    !current.captivePortal

/**
 * A null previous counts as not blocked, so the first summary of a blocked physical network is
 * reported as NETWORK_BLOCKED.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkBlocked(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = (this == null || !this.accessBlocked) &&
    current.isPhysicalNetworkCandidate() &&
    current.accessBlocked

/**
 * The recovery checks here and below need a non-null previous and a fully usable current network,
 * so an unblocked but unvalidated network is not reported as unblocked.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkUnblocked(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = this != null && this.accessBlocked && current.isUsablePhysicalNetworkCandidate()

/**
 * Onset checks for restriction and suspension also treat a null previous as healthy.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkRestricted(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = (this == null || this.hasNotRestrictedCapability) &&
    current.isPhysicalNetworkCandidate() &&
    !current.hasNotRestrictedCapability

private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkUnrestricted(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = this != null && !this.hasNotRestrictedCapability && current.isUsablePhysicalNetworkCandidate()

private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkSuspended(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = (this == null || this.hasNotSuspendedCapability) &&
    current.isPhysicalNetworkCandidate() &&
    !current.hasNotSuspendedCapability

private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkResumed(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = this != null && !this.hasNotSuspendedCapability && current.isUsablePhysicalNetworkCandidate()

/**
 * Each count or flag is compared only when both sides are known; e.g. a null signature on one
 * side, with DNS server counts 2 and 3, still returns true.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.hasDnsOrRouteTopologyChanged(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean {
    val previous = this ?: return false
    // Topology is only compared between two available summaries whose current side is a physical
    // candidate.
    if (!previous.networkAvailable || !current.networkAvailable) {
        return false
    }
    if (!current.isPhysicalNetworkCandidate()) {
        return false
    }
    if (isDefaultAndroidNetworkChanged(previous, current)) {
        // A switch of the default network is reported as DEFAULT_NETWORK_CHANGED, not as a topology change.
        return false
    }
    val previousSignature = previous.linkPropertiesSignature
    val currentSignature = current.linkPropertiesSignature
    if (previousSignature != null && currentSignature != null && previousSignature != currentSignature) {
        return true
    }
    if (previous.dnsServerCount != null && current.dnsServerCount != null &&
        previous.dnsServerCount != current.dnsServerCount) {
        return true
    }
    if (previous.routeCount != null && current.routeCount != null &&
        previous.routeCount != current.routeCount) {
        return true
    }
    if (previous.mtu != null && current.mtu != null && previous.mtu != current.mtu) {
        return true
    }
    if (previous.privateDnsActive != null && current.privateDnsActive != null &&
        previous.privateDnsActive != current.privateDnsActive) {
        return true
    }
    // "unknown" on either side is treated as no information rather than as a mode.
    if (previous.privateDnsMode != "unknown" &&
        current.privateDnsMode != "unknown" &&
        previous.privateDnsMode != current.privateDnsMode) {
        return true
    }
    return false
}

/**
 * A null previous never counts as a change.
 */
private fun isDefaultAndroidNetworkChanged(
    previous: AndroidRuntimeNetworkCapabilitiesSummary?,
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean {
    val oldNetwork = previous ?: return false
    val oldKey = oldNetwork.networkKey
    val newKey = current.networkKey
    // A change means either both keys are known and differ, or both sides are available with
    // different transports; two null keys on the same transport count as unchanged.
    return (oldKey != null && newKey != null && oldKey != newKey) ||
        (oldNetwork.networkAvailable &&
            current.networkAvailable &&
            current.transport != oldNetwork.transport)
}

private fun physicalNetworkRequest(): NetworkRequest {
    // INTERNET and NOT_VPN must be present, while NOT_RESTRICTED and, on API 28+, NOT_SUSPENDED
    // are removed from the requirements so networks lacking them still match and those transitions
    // can be observed.
    val builder = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
    }
    return builder.build()
}

/**
 * Returns true once either registration succeeds; the default-network fallback reports only the
 * system default network, and false means neither registration succeeded.
 */
internal fun registerPhysicalNetworkCallback(
    connectivityManager: ConnectivityManager,
    callback: ConnectivityManager.NetworkCallback
): Boolean {
    return try {
        connectivityManager.registerNetworkCallback(physicalNetworkRequest(), callback)
        true
    } catch (error: SecurityException) {
        // Permission errors propagate to the caller.
        throw error
    } catch (error: RuntimeException) {
        TunnelLogger.w(
            ANDROID_RUNTIME_NETWORK_TAG,
            "Unable to register Android physical network callback; falling back to default network callback",
            error
        )
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            true
        } catch (fallbackError: SecurityException) {
            throw fallbackError
        } catch (fallbackError: RuntimeException) {
            TunnelLogger.w(
                ANDROID_RUNTIME_NETWORK_TAG,
                "Unable to register Android fallback default network callback",
                fallbackError
            )
            false
        }
    }
}

internal fun Context.readConfiguredAndroidPrivateDnsMode(
    sdkInt: Int = Build.VERSION.SDK_INT
): String {
    // Below API 28 the setting is not read at all; a failing read gives null, which normalizes to
    // "unknown".
    if (sdkInt < 28) return "unknown"
    val rawMode = runCatching {
        Settings.Global.getString(contentResolver, "private_dns_mode")
    }.getOrNull()
    return normalizeAndroidPrivateDnsMode(rawMode, sdkInt)
}

/**
 * Public wrappers that apply the same reason mapping to a whole event.
 */
internal fun shouldReconnectForAndroidRuntimeNetworkEvent(event: AndroidRuntimeNetworkEvent): Boolean =
    shouldReconnectForAndroidRuntimeNetworkReason(event.reason)

internal fun shouldMarkAndroidRuntimeNetworkUnavailable(event: AndroidRuntimeNetworkEvent): Boolean =
    shouldMarkAndroidRuntimeNetworkUnavailable(event.reason)

/**
 * Only quoted SSIDs survive. E.g. "\"Home\"" becomes Home, while an unquoted Home, "\"\"" and
 * "<unknown ssid>" all give null.
 */
internal fun normalizeAndroidTrustSsid(raw: String?): String? {
    if (raw.isNullOrEmpty() || raw == "<unknown ssid>") {
        return null
    }

    val looksQuoted = raw.length >= 2 &&
        raw.startsWith('"') &&
        raw.endsWith('"')
    val label = if (looksQuoted) {
        raw.substring(1, raw.length - 1)
    } else {
        raw
    }
    if (label.isEmpty() || label == "<unknown ssid>") {
        return null
    }
    // Labels over 32 UTF-8 bytes are rejected as well as unquoted raw values, so a form that was
    // never quoted is never accepted as an identity.
    if (label.toByteArray(Charsets.UTF_8).size > 32 || !raw.startsWith('"') || !raw.endsWith('"')) {
        return null
    }

    return label
}

/**
 * The first matching transport wins, so a network carrying both Wi-Fi and VPN transports is
 * classified WIFI; isVpnSelfNetworkCandidate still excludes it when NOT_VPN is missing.
 */
internal fun NetworkCapabilities.classifyTransport(): AndroidRuntimeNetworkTransport =
    when {
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> AndroidRuntimeNetworkTransport.WIFI
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> AndroidRuntimeNetworkTransport.CELLULAR
        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> AndroidRuntimeNetworkTransport.ETHERNET
        hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> AndroidRuntimeNetworkTransport.BLUETOOTH
        hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> AndroidRuntimeNetworkTransport.VPN
        else -> AndroidRuntimeNetworkTransport.OTHER
    }
