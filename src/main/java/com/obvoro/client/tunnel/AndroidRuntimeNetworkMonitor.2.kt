package com.obvoro.client.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import org.json.JSONObject

private const val ANDROID_RUNTIME_NETWORK_TAG = "AndroidRuntimeNetwork"

internal fun androidPhysicalNetworkJson(
    summary: AndroidRuntimeNetworkCapabilitiesSummary?,
    ssid: String?,
    locationPermissionGranted: Boolean
): String {
    val physicalCandidate = summary?.isPhysicalNetworkCandidate() == true
    // An SSID is exposed only for a physical Wi-Fi network and only with location permission
    // granted. Otherwise identity is JSON null.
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
        // Here "validated" means fully usable, so it is false behind a portal or when the network
        // is restricted, suspended or blocked.
        put("validated", physicalCandidate && summary?.isUsablePhysicalNetworkCandidate() == true)
        put("captive_portal", summary?.captivePortal == true)
        put("identity", if (identitySsid == null) {
            JSONObject.NULL
        } else {
            JSONObject().apply {
                put("platform", "android")
                put("kind", "wifiSsid")
                // The id is the Base64 of the UTF-8 bytes, so Home becomes SG9tZQ==.
                put("id", Base64.getEncoder().encodeToString(identitySsid.toByteArray(Charsets.UTF_8)))
                put("label", identitySsid)
            }
        })
        put("capabilities", JSONObject().apply {
            put("monitoring_supported", summary != null)
            put("internet_validation_supported", true)
            put("captive_portal_detection_supported", true)
            put("wifi_identity_supported", true)
            val needsLocation = wifiIdentityLocationPermission() != null
            put("needs_location_for_wifi_identity", needsLocation)
            // When no permission is needed, this reports false rather than true.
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
    // Precedence matters here. Permission and registration failures pass through unchanged, a VPN
    // network is ignored next, and only then are transitions derived. With
    // DEFAULT_NETWORK_AVAILABLE, the derived transition wins over the raw reason.
    // DNS_ROUTE_CHANGED is kept only when the topology really changed.
    val emittedReason = when {
        reason == AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING -> reason
        reason == AndroidRuntimeNetworkReason.CALLBACK_REGISTRATION_FAILED -> reason
        reason == AndroidRuntimeNetworkReason.LOCATION_PERMISSION_MISSING -> reason
        // VPN_SELF_NETWORK_IGNORED is in neither the reconnect set nor the unavailable set, so the
        // tunnel's own VPN network never sets either flag.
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
        // Any other explicit reason, including DEFAULT_NETWORK_AVAILABLE when no transition
        // matched, is returned as is. The checks below therefore run only for a null reason or for
        // a DNS_ROUTE_CHANGED with no topology change.
        reason != null && reason != AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED -> reason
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
        isDefaultAndroidNetworkChanged(previous, current) -> AndroidRuntimeNetworkReason.DEFAULT_NETWORK_CHANGED
        reason == AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED &&
            previous.hasDnsOrRouteTopologyChanged(current) -> AndroidRuntimeNetworkReason.DNS_ROUTE_CHANGED
        current.isUsablePhysicalNetworkCandidate() &&
            previous?.validated != true -> AndroidRuntimeNetworkReason.VALIDATED_NETWORK_AVAILABLE
        current.transport == AndroidRuntimeNetworkTransport.WIFI && !current.locationPermissionGranted -> {
            AndroidRuntimeNetworkReason.LOCATION_PERMISSION_MISSING
        }
        !current.networkAvailable -> AndroidRuntimeNetworkReason.NETWORK_UNAVAILABLE
        else -> AndroidRuntimeNetworkReason.DEFAULT_NETWORK_AVAILABLE
    }
    return AndroidRuntimeNetworkEvent(
        reason = emittedReason,
        previousTransport = previous?.transport,
        current = current,
        shouldReconnect = shouldReconnectForAndroidRuntimeNetworkReason(emittedReason),
        shouldMarkUnavailable = shouldMarkAndroidRuntimeNetworkUnavailable(emittedReason),
        timestampMillis = timestampMillis
    )
}

private fun AndroidRuntimeNetworkCapabilitiesSummary.isPhysicalNetworkCandidate(): Boolean =
    networkAvailable && hasInternetCapability && hasNotVpnCapability &&
        transport != AndroidRuntimeNetworkTransport.VPN

internal fun AndroidRuntimeNetworkCapabilitiesSummary.isPreferredPhysicalNetworkCandidate(): Boolean =
    isUsablePhysicalNetworkCandidate()

private fun AndroidRuntimeNetworkCapabilitiesSummary.isUsablePhysicalNetworkCandidate(): Boolean =
    isPhysicalNetworkCandidate() &&
        hasNotRestrictedCapability &&
        validated &&
        !captivePortal &&
        hasNotSuspendedCapability &&
        !accessBlocked

/**
 * The capability check catches VPNs that classifyTransport labelled with an underlying transport.
 */
internal fun AndroidRuntimeNetworkCapabilitiesSummary.isVpnSelfNetworkCandidate(): Boolean =
    transport == AndroidRuntimeNetworkTransport.VPN || !hasNotVpnCapability

internal fun normalizeAndroidPrivateDnsMode(
    raw: String?,
    sdkInt: Int = Build.VERSION.SDK_INT
): String {
    // Private DNS settings exist only from API 28. Below that, and for any unrecognised value, the
    // mode is "unknown". Matching ignores case and surrounding whitespace.
    if (sdkInt < 28) {
        return "unknown"
    }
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
    // A null LinkProperties yields the default summary.
    if (this == null) {
        return LinkPropertiesPrivacySummary()
    }
    // isPrivateDnsActive needs API 28 and mtu needs API 29. An MTU of 0 or less is treated as
    // unknown.
    val privateDnsActive = if (Build.VERSION.SDK_INT >= 28) this.isPrivateDnsActive else null
    val mtuValue = if (Build.VERSION.SDK_INT >= 29) {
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
    // Only the first 16 hex characters, which is 64 bits of the SHA-256 digest, are kept as the
    // signature.
    return MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8))
        .let { digest ->
            digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
        .take(16)
}

internal fun stableNetworkKey(network: Network): String =
    "android-network-${network.hashCode()}"

/**
 * Location permission is reported as not granted in this summary.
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

private fun scoreAndroidPhysicalNetworkSummary(
    summary: AndroidRuntimeNetworkCapabilitiesSummary
): Int {
    var total = 0
    // 2,000 exceeds the 1,873 all other terms can add, so any usable network outranks any unusable
    // one. The 1,000 for validated without a portal likewise exceeds the 873 below it. The VPN,
    // internet and availability terms add a constant 80 for every candidate that passes the
    // filter.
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
    // Transport only breaks ties, with ethernet (3) over Wi-Fi (2) over cellular (1).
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
            // A strict comparison keeps the earliest of equally scored summaries. The result is
            // null when the input is empty or holds no physical candidate.
            best == null || score > best.second -> summary to score
            else -> best
        }
    }?.first

/**
 * A null previous summary is always material. Link-property fields count only through the topology
 * check, so unknown values never count as a change.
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
 * This set and the reconnect set are disjoint. Reasons in neither, such as
 * DEFAULT_NETWORK_AVAILABLE or LOCATION_PERMISSION_MISSING, set neither flag.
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
 * Validation loss is reported only when the drop is not explained by a portal, restriction,
 * suspension or block, since each of those has its own reason.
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
 * A null previous summary counts as not blocked, so a first summary that is already blocked
 * reports NETWORK_BLOCKED.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkBlocked(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = (this == null || !this.accessBlocked) &&
    current.isPhysicalNetworkCandidate() &&
    current.accessBlocked

/**
 * The unblocked event needs a known earlier block and a network that is now fully usable. Leaving
 * a block onto a network that is still unusable emits nothing here.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.isAndroidNetworkUnblocked(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean = this != null && this.accessBlocked && current.isUsablePhysicalNetworkCandidate()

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
 * Each field counts only when both sides know it. A null value or "unknown" mode never reports a
 * change, so a summary with no link data stays quiet.
 */
private fun AndroidRuntimeNetworkCapabilitiesSummary?.hasDnsOrRouteTopologyChanged(
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean {
    val previous = this ?: return false
    // Losing or gaining availability is reported as lost or unavailable elsewhere, not as a
    // topology change.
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
    if (previous.privateDnsMode != "unknown" &&
        current.privateDnsMode != "unknown" &&
        previous.privateDnsMode != current.privateDnsMode) {
        return true
    }
    return false
}

private fun isDefaultAndroidNetworkChanged(
    previous: AndroidRuntimeNetworkCapabilitiesSummary?,
    current: AndroidRuntimeNetworkCapabilitiesSummary
): Boolean {
    val oldNetwork = previous ?: return false
    val oldKey = oldNetwork.networkKey
    val newKey = current.networkKey
    // The network key is compared only when both keys are known. A transport change counts only
    // while both sides are available.
    return (oldKey != null && newKey != null && oldKey != newKey) ||
        (oldNetwork.networkAvailable &&
            current.networkAvailable &&
            current.transport != oldNetwork.transport)
}

/**
 * NOT_VPN keeps VPN networks out of the callback. The builder requests NOT_RESTRICTED by default,
 * and NOT_SUSPENDED exists from API 28. Removing both lets restricted and suspended networks still
 * be reported, so they can surface as NETWORK_RESTRICTED or NETWORK_SUSPENDED.
 */
private fun physicalNetworkRequest(): NetworkRequest {
    val builder = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
    if (Build.VERSION.SDK_INT >= 28) {
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
    }
    return builder.build()
}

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
            // The result is false only when both registrations failed with a non-security error.
            false
        }
    }
}

internal fun Context.readConfiguredAndroidPrivateDnsMode(
    sdkInt: Int = Build.VERSION.SDK_INT
): String {
    if (sdkInt < 28) return "unknown"
    // Any failure reading the setting yields null, which normalizes to "unknown".
    val rawMode = runCatching {
        Settings.Global.getString(contentResolver, "private_dns_mode")
    }.getOrNull()
    return normalizeAndroidPrivateDnsMode(rawMode, sdkInt)
}

internal fun shouldReconnectForAndroidRuntimeNetworkEvent(event: AndroidRuntimeNetworkEvent): Boolean =
    shouldReconnectForAndroidRuntimeNetworkReason(event.reason)

internal fun shouldMarkAndroidRuntimeNetworkUnavailable(event: AndroidRuntimeNetworkEvent): Boolean =
    shouldMarkAndroidRuntimeNetworkUnavailable(event.reason)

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
    // An unquoted name is rejected. The 32-byte limit is the 802.11 SSID maximum, measured in
    // UTF-8 bytes. For example, "\"Cafe\"" gives Cafe, while Cafe without quotes gives null.
    if (label.toByteArray(Charsets.UTF_8).size > 32 || !raw.startsWith('"') || !raw.endsWith('"')) {
        return null
    }

    return label
}

/**
 * The first matching transport wins and VPN is checked last. A VPN that also reports Wi-Fi is
 * therefore classed as WIFI, and its VPN nature shows only through hasNotVpnCapability.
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
