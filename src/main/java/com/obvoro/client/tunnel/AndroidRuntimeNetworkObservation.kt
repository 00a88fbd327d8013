/*
 * Immutable snapshot of one Android network: optional capabilities and link properties, a
 * blocked-access flag, and flags recording whether it was seeded before a callback and which
 * callback parts arrived.
 */
package com.obvoro.client.tunnel

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

internal data class AndroidRuntimeNetworkObservation(
    val network: Network,
    val capabilities: NetworkCapabilities? = null,
    val linkProperties: LinkProperties? = null,
    val accessBlocked: Boolean = false,
    val seededBeforeCallback: Boolean = false,
    val callbackCapabilitiesObserved: Boolean = false,
    val callbackLinkPropertiesObserved: Boolean = false,
)
