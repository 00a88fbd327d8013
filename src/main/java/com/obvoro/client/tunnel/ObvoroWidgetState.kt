/*
 * Lists the states a widget can render. Paused carries its resume time in epoch milliseconds,
 * Connected an optional location label and pause availability, and WaitingForNetwork a degraded
 * flag.
 */
package com.obvoro.client.tunnel

sealed interface ObvoroWidgetState {
    data object SignedOut : ObvoroWidgetState
    data object Disconnected : ObvoroWidgetState
    data object NoAccess : ObvoroWidgetState
    data object Connecting : ObvoroWidgetState
    data class Connected(
        val locationLabel: String? = null,
        val canPause: Boolean = true,
    ) : ObvoroWidgetState
    data class Paused(val resumesAtEpochMs: Long) : ObvoroWidgetState
    data class WaitingForNetwork(
        val degraded: Boolean,
        val canPause: Boolean = false,
    ) : ObvoroWidgetState
    data object Error : ObvoroWidgetState
}
