/*
 * Pairs a connect-open request flag with an optional pending routing mode.
 */
package com.obvoro.client.tunnel

data class ObvoroPendingAppIntentState(
    val openConnectRequested: Boolean = false,
    val pendingRoutingModeIntent: String? = null,
)
