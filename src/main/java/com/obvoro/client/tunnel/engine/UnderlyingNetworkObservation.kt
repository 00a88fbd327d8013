package com.obvoro.client.tunnel.engine

import android.net.Network
import android.net.NetworkCapabilities

/**
 * Capabilities default to null and access to not blocked.
 */
internal data class UnderlyingNetworkObservation(
    val network: Network,
    val capabilities: NetworkCapabilities? = null,
    val accessBlocked: Boolean = false,
)
