/*
 * Desired tunnel state, runtime bundles and timestamps; the defaults describe a disconnected
 * tunnel with the kill switch off and nothing stored.
 */
package com.obvoro.client.tunnel

data class PersistedTunnelState(
    val desiredState: DesiredTunnelState = DesiredTunnelState.DISCONNECTED,
    val runtimeBundleJson: String? = null,
    val killSwitchEnabled: Boolean = false,
    val updatedAtMs: Long = 0,
    val reusableRuntimeBundleJson: String? = null,
    val latestNativeUserDisconnectEpochMs: Long? = null,
    val pauseUntilEpochMs: Long? = null,
    val connectedBootCount: Int? = null,
)
