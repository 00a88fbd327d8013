/*
 * Holds one immutable snapshot of the native tunnel's reported status, traffic counters,
 * kill-switch and strict DNS flags, and last error; every field has a default, so a no-argument
 * instance is a stopped engine with zero byte counts.
 */
package com.obvoro.client.tunnel

/**
 * Nullable Booleans such as strictDnsApplied keep null apart from an explicit false.
 */
data class NativeTunnelState(
    val engineState: RawTunnelEngineState = RawTunnelEngineState.stopped,
    val protocol: String? = null,
    val serverId: String? = null,
    val selectedProtocol: String? = null,
    val routingMode: String? = null,
    val connectedSinceMs: Long? = null,
    val bytesUp: Long = 0,
    val bytesDown: Long = 0,
    val lastHandshakeAtMs: Long? = null,
    val killSwitchRequested: Boolean = false,
    val killSwitchMode: String? = null,
    val alwaysOnEnabled: Boolean = false,
    val lockdownEnabled: Boolean = false,
    val strictDnsRequired: Boolean? = null,
    val strictDnsApplied: Boolean? = null,
    val strictDnsProofId: String? = null,
    val filteringDegraded: Boolean? = null,
    val shieldBlockedResponses: Long? = null,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
    val userDisconnectEpochMs: Long? = null,
)
