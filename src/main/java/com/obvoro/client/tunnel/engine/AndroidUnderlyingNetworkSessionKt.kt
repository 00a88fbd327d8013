/*
 * Holds the rules for choosing a physical network to carry the tunnel. They cover which
 * capabilities make a network usable, how usable networks rank, what the platform is asked to
 * report, and how one network is chosen from ConnectivityManager's current view. Both
 * resolveCurrentUnderlyingNetwork and the session's callbacks pass candidates to
 * selectUnderlyingNetworkCandidate. It removes duplicates while keeping order, filters with
 * isUsableUnderlyingNetwork and picks the highest scoreUnderlyingNetwork. The request matches more
 * networks than the usability check accepts, so restricted or suspended networks are still
 * reported and then rejected by the filter.
 */
@file:JvmName("AndroidUnderlyingNetworkSessionKt")

package com.obvoro.client.tunnel.engine

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.obvoro.client.tunnel.TunnelLogger

private const val TAG = "AndroidUnderlyingNetwork"

/**
 * NOT_SUSPENDED is only checked from API 28 (P). On older releases every network counts as not
 * suspended.
 */
private fun NetworkCapabilities.hasNotSuspendedCapability(): Boolean =
  Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
    hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)

internal fun NetworkCapabilities.isUsableUnderlyingNetwork(): Boolean =
  hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
    !hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) &&
    hasNotSuspendedCapability() &&
    hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
    hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)

/**
 * Any network that passes isUsableUnderlyingNetwork already earns 1000+100+75+50 = 1225, so usable
 * networks rank by unmetered (10) and by transport (ethernet 3, wifi 2, cellular 1). Example:
 * unmetered Wi-Fi scores 1237 and beats metered cellular at 1226. The 10 for unmetered outweighs
 * any difference in transport.
 */
internal fun NetworkCapabilities.scoreUnderlyingNetwork(): Int =
  (if (hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1000 else 0) +
    (if (!hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) 100 else 0) +
    (if (hasNotSuspendedCapability()) 75 else 0) +
    (if (hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) 50 else 0) +
    (if (hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) 10 else 0) +
    (if (hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) 3 else 0) +
    (if (hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2 else 0) +
    (if (hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) 1 else 0)

internal fun physicalNetworkRequest(): NetworkRequest =
  NetworkRequest.Builder()
    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
    .apply {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
      }
    }
    .build()

internal fun registerUnderlyingNetworkCallback(
  connectivity: ConnectivityManager,
  request: NetworkRequest,
  callback: ConnectivityManager.NetworkCallback
): Boolean =
  try {
    // From API 31 (S), the best-matching callback is tried first, with its events delivered on the
    // main looper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      connectivity.registerBestMatchingNetworkCallback(
        request,
        callback,
        Handler(Looper.getMainLooper())
      )
    } else {
      @Suppress("DEPRECATION")
      connectivity.registerNetworkCallback(request, callback)
    }
    true
  } catch (error: SecurityException) {
    // A SecurityException is rethrown rather than retried, so permission failures reach the
    // caller.
    throw error
  } catch (error: RuntimeException) {
    TunnelLogger.w(
      TAG,
      "Best-matching physical callback unavailable; falling back to passive physical callback",
      error
    )
    try {
      // This fallback registration passes no handler.
      connectivity.registerNetworkCallback(request, callback)
      true
    } catch (fallbackError: SecurityException) {
      throw fallbackError
    } catch (fallbackError: RuntimeException) {
      TunnelLogger.w(TAG, "Passive physical network callback unavailable", fallbackError)
      // False tells the caller that no callback is registered.
      false
    }
  }

internal fun resolveCurrentUnderlyingNetwork(connectivity: ConnectivityManager): Network? {
  // The candidates, in order, are the active network, then (API 29+) the networks beneath it, then
  // every network the system knows. The active network wins ties. An active VPN fails NOT_VPN,
  // which leaves the networks beneath it to compete.
  val activeNetwork = connectivity.activeNetwork
  val underlyingNetworks = underlyingNetworks(connectivity, activeNetwork)
  @Suppress("DEPRECATION")
  val allNetworks = connectivity.allNetworks.asIterable()
  return selectUnderlyingNetworkCandidate(
    current = activeNetwork,
    persisted = underlyingNetworks,
    transient = allNetworks,
    isUsable = { network -> describeNetwork(connectivity, network) },
    scoreNetwork = { network -> inspectNetwork(connectivity, network) }
  )
}

/** Whether the network can carry the tunnel. */
fun describeNetwork(connectivity: ConnectivityManager, network: Network): Boolean =
  connectivity.getNetworkCapabilities(network)?.isUsableUnderlyingNetwork() == true

/** The network's underlying-network score; the lowest when its capabilities are unknown. */
fun inspectNetwork(connectivity: ConnectivityManager, network: Network): Int =
  connectivity.getNetworkCapabilities(network)?.scoreUnderlyingNetwork() ?: Int.MIN_VALUE

private fun underlyingNetworks(
  connectivity: ConnectivityManager,
  network: Network?
): List<Network> {
  // Underlying networks are only read from API 29 (Q).
  if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
    return emptyList()
  }
  val linkProperties = connectivity.getLinkProperties(network) ?: return emptyList()
  return runCatching {
    // The method is looked up by reflection. Any failure, or a result that is not a List, gives an
    // empty list.
    val method = linkProperties.javaClass.getMethod("getUnderlyingNetworks")
    @Suppress("UNCHECKED_CAST")
    method.invoke(linkProperties) as? List<Network>
  }.getOrNull().orEmpty()
}

/**
 * The key comes from the hash code, so Network instances that compare equal map to the same entry.
 */
internal fun Network.stableUnderlyingNetworkKey(): String = "android-underlying-${hashCode()}"

internal fun <T> selectUnderlyingNetworkCandidate(
  current: T?,
  persisted: Iterable<T>,
  transient: Iterable<T>,
  isUsable: (T) -> Boolean,
  scoreNetwork: (T) -> Int = { 0 }
): T? {
  // Order matters here: current, then persisted, then transient, with each duplicate dropped at
  // the point it first repeats.
  val candidates = buildList {
    current?.let(::add)
    persisted.forEach { candidate ->
      if (candidate !in this) {
        add(candidate)
      }
    }
    transient.forEach { candidate ->
      if (candidate !in this) {
        add(candidate)
      }
    }
  }
  // maxByOrNull keeps the first of equal scores, so with the default score of 0 the first usable
  // candidate wins. With no usable candidate the result is null.
  return candidates
    .filter(isUsable)
    .maxByOrNull(scoreNetwork)
}
