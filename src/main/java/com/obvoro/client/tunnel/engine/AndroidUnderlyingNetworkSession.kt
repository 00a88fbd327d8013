/*
 * Keeps the VPN service's underlying network set to one usable physical network, and changes it as
 * connectivity changes. start picks a network from ConnectivityManager's current view, then
 * registers a callback whose events update observedNetworks and run the selection again. close
 * unregisters the callback and clears all state. Every state change goes through @Synchronized
 * methods, so a callback and the owner never interleave within one update. A network can only be
 * selected once its capabilities are stored, because the usability check reads them from its
 * stored observation.
 */
package com.obvoro.client.tunnel.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import com.obvoro.client.tunnel.TunnelLogger

internal class AndroidUnderlyingNetworkSession(
  context: Context,
  private val vpnService: VpnService
) {
  private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * Latest known state for each network, keyed by stableUnderlyingNetworkKey. Insertion order sets
   * the candidate order after currentNetwork, so among equal scores the network seen earlier wins.
   */
  private val observedNetworks = linkedMapOf<String, UnderlyingNetworkObservation>()
  /**
   * Null when registration failed or after close, and close only unregisters when it is set.
   */
  private var callback: ConnectivityManager.NetworkCallback? = null
  /**
   * The network last passed to setUnderlyingNetworks. removeObservedNetwork only selects again
   * when the lost network is this one.
   */
  private var currentNetwork: Network? = null

  @Synchronized
  fun start() {
    // Picks a network before any callback fires. When no network is usable, an empty array is
    // applied rather than null.
    applyUnderlyingNetwork(resolveCurrentUnderlyingNetwork(connectivity), allowEmpty = true)
    val request = physicalNetworkRequest()
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        rememberNetworkAvailable(network)
      }

      override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        updateNetworkCapabilities(network, networkCapabilities)
      }

      override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        updateNetworkBlocked(network, blocked)
      }

      override fun onLost(network: Network) {
        removeObservedNetwork(network)
      }

      override fun onUnavailable() {
        clearUsableUnderlyingNetworks()
      }
    }

    try {
      // Returns false when both registration paths failed, and callback then stays null. A
      // SecurityException passes out of the helper and is only logged here, so the session keeps
      // the network picked at start and gets no updates.
      if (registerUnderlyingNetworkCallback(connectivity, request, networkCallback)) {
        callback = networkCallback
      }
    } catch (error: SecurityException) {
      TunnelLogger.w(
        "AndroidUnderlyingNetwork",
        "Unable to monitor underlying Android network",
        error
      )
    }
  }

  @Synchronized
  fun close() {
    callback?.let { registered ->
      runCatching {
        connectivity.unregisterNetworkCallback(registered)
      }.onFailure {
        TunnelLogger.w(
          "AndroidUnderlyingNetwork",
          "Unable to unregister underlying network callback",
          it
        )
      }
    }
    // Reset after unregistering so that a later start begins with no stale observations.
    callback = null
    currentNetwork = null
    observedNetworks.clear()
    // Passing null leaves the underlying network to the system default. This differs from the
    // empty array applied when nothing is usable.
    runCatching { vpnService.setUnderlyingNetworks(null) }
      .onFailure {
        TunnelLogger.w(
          "AndroidUnderlyingNetwork",
          "Unable to clear underlying Android network",
          it
        )
      }
  }

  /**
   * Not synchronized and reads no session state. It queries ConnectivityManager afresh and returns
   * at most one network, or an empty array when none is usable.
   */
  fun initialUnderlyingNetworksForBuilder(): Array<Network> =
    resolveCurrentUnderlyingNetwork(connectivity)?.let { arrayOf(it) } ?: emptyArray()

  @Synchronized
  private fun rememberNetworkAvailable(network: Network) {
    val previous = observedNetworks[network.stableUnderlyingNetworkKey()]
    // onAvailable only records the network. It has no capabilities yet, so it cannot be chosen,
    // and nothing is selected again until its capabilities arrive.
    observedNetworks[network.stableUnderlyingNetworkKey()] = previous?.copy(network = network) ?: UnderlyingNetworkObservation(network)
  }

  @Synchronized
  private fun updateNetworkCapabilities(network: Network, networkCapabilities: NetworkCapabilities) {
    val previous = observedNetworks[network.stableUnderlyingNetworkKey()]
    // Replaces the stored capabilities but keeps the last blocked flag, because capabilities and
    // blocked status arrive through separate callbacks.
    observedNetworks[network.stableUnderlyingNetworkKey()] = UnderlyingNetworkObservation(
      network = network,
      capabilities = networkCapabilities,
      accessBlocked = previous?.accessBlocked ?: false
    )
    applyUnderlyingNetwork(selectObservedUnderlyingNetwork(), allowEmpty = true)
  }

  @Synchronized
  private fun updateNetworkBlocked(network: Network, blocked: Boolean) {
    val previous = observedNetworks[network.stableUnderlyingNetworkKey()]
    observedNetworks[network.stableUnderlyingNetworkKey()] = UnderlyingNetworkObservation(
      network = network,
      capabilities = previous?.capabilities,
      accessBlocked = blocked
    )
    // A blocked network fails isUsable, so blocking the current network moves the choice to the
    // best other candidate, or to none.
    applyUnderlyingNetwork(selectObservedUnderlyingNetwork(), allowEmpty = true)
  }

  @Synchronized
  private fun removeObservedNetwork(network: Network) {
    observedNetworks.remove(network.stableUnderlyingNetworkKey())
    // Losing a network that is not current cannot change the choice, so nothing needs to be
    // applied again.
    if (network == currentNetwork) {
      applyUnderlyingNetwork(selectObservedUnderlyingNetwork(), allowEmpty = true)
    }
  }

  @Synchronized
  private fun clearUsableUnderlyingNetworks() {
    observedNetworks.clear()
    applyUnderlyingNetwork(null, allowEmpty = true)
  }

  private fun applyUnderlyingNetwork(network: Network?, allowEmpty: Boolean) {
    currentNetwork = network
    // With allowEmpty false, a null choice would pass null. Every caller here passes true, so no
    // network means an empty array.
    val networks = network?.let { arrayOf(it) } ?: if (allowEmpty) emptyArray() else null
    // currentNetwork is already updated even if this call fails and is only logged.
    runCatching {
      vpnService.setUnderlyingNetworks(networks)
    }.onFailure {
      TunnelLogger.w(
        "AndroidUnderlyingNetwork",
        "Unable to apply underlying Android network",
        it
      )
    }
  }

  /**
   * The candidates are currentNetwork, then the observed networks. currentNetwork only qualifies
   * if it is also observed with capabilities, usable and not blocked. Ties go to the earlier
   * candidate. Example: a current unmetered Wi-Fi network scores 1237 and a metered cellular one
   * scores 1226, so Wi-Fi stays.
   */
  private fun selectObservedUnderlyingNetwork(): Network? =
    selectUnderlyingNetworkCandidate(
      current = currentNetwork,
      persisted = emptyList(),
      transient = observedNetworks.values.map { it.network },
      isUsable = { network ->
        val observation = observedNetworks[network.stableUnderlyingNetworkKey()]
        val caps = observation?.capabilities
        observation != null && caps != null && caps.isUsableUnderlyingNetwork() && !observation.accessBlocked
      },
      scoreNetwork = { network ->
        observedNetworks[network.stableUnderlyingNetworkKey()]?.capabilities?.scoreUnderlyingNetwork() ?: Int.MIN_VALUE
      }
    )
}
