package com.obvoro.client.tunnel.engine

import android.net.Network
import android.net.NetworkCapabilities

/**
 * Private to this file; capabilities default to null and access to not blocked.
 */
private data class UnderlyingNetworkObservation(
    val network: Network,
    val capabilities: NetworkCapabilities? = null,
    val accessBlocked: Boolean = false,
)
