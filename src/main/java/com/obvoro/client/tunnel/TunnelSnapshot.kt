/*
 * Holds one point-in-time view of a tunnel's state and converts it to and from two carriers: an
 * Android Bundle keyed by name, and a positional List. toBundle and fromBundle use matching key
 * strings. Nullable numeric and flag fields are written only when set, so the reader can tell a
 * missing value apart from a stored one with containsKey. toList emits every field in declaration
 * order and fromList reads by index, also accepting shorter lists by working out from their length
 * which optional fields they carry. Any new field has to be added to both pairs, and at the end of
 * toList so that existing lists still decode.
 */
package com.obvoro.client.tunnel

import android.os.Bundle

/**
 * Nullable fields use null to mean unknown or not reported, while bytesUp, bytesDown and the
 * kill-switch, always-on and lockdown flags default to 0 and false; killSwitchCapability alone has
 * a non-null default when the class is constructed directly.
 */
data class TunnelSnapshot(
    val phase: TunnelPhase,
    val protocol: String? = null,
    val serverId: String? = null,
    val selectedProtocol: String? = null,
    val routingMode: String? = null,
    val connectedSinceMs: Long? = null,
    val bytesUp: Long = 0,
    val bytesDown: Long = 0,
    val lastHandshakeAtMs: Long? = null,
    val killSwitchArmed: Boolean = false,
    val alwaysOnEnabled: Boolean = false,
    val lockdownEnabled: Boolean = false,
    val includeAllNetworksEnabled: Boolean? = null,
    val strictDnsRequired: Boolean? = null,
    val strictDnsApplied: Boolean? = null,
    val strictDnsProofId: String? = null,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
    val enforceRoutesEnabled: Boolean? = null,
    val userDisconnectEpochMs: Long? = null,
    val filteringDegraded: Boolean? = null,
    val killSwitchMode: String? = null,
    val killSwitchCapability: String? = "os_lockdown",
    /** Wall-clock end of pause window (epoch ms). */
    val pauseUntilEpochMs: Long? = null,
    val protectionReasonCode: String? = null,
    val shieldBlockedResponses: Long? = null,
    val shieldCounterReasonCode: String? = null,
    val appliedWfpFilterCount: Long? = null,
) {
    /**
     * Strings are put even when null, so their keys are present in every Bundle this produces;
     * nullable Long and Boolean fields are put only when non-null, since a Bundle cannot hold a
     * null primitive and fromBundle treats a missing key as null.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(KEY_PHASE, phase.name)
            putString(KEY_PROTOCOL, protocol)
            putString(KEY_SERVER_ID, serverId)
            putString(KEY_SELECTED_PROTOCOL, selectedProtocol)
            putString(KEY_ROUTING_MODE, routingMode)
            connectedSinceMs?.let { putLong(KEY_CONNECTED_SINCE_MS, it) }
            putLong(KEY_BYTES_UP, bytesUp)
            putLong(KEY_BYTES_DOWN, bytesDown)
            lastHandshakeAtMs?.let { putLong(KEY_LAST_HANDSHAKE_AT_MS, it) }
            putBoolean(KEY_KILL_SWITCH_ARMED, killSwitchArmed)
            putBoolean(KEY_ALWAYS_ON_ENABLED, alwaysOnEnabled)
            putBoolean(KEY_LOCKDOWN_ENABLED, lockdownEnabled)
            includeAllNetworksEnabled?.let { putBoolean(KEY_INCLUDE_ALL_NETWORKS_ENABLED, it) }
            strictDnsRequired?.let { putBoolean(KEY_STRICT_DNS_REQUIRED, it) }
            strictDnsApplied?.let { putBoolean(KEY_STRICT_DNS_APPLIED, it) }
            putString(KEY_STRICT_DNS_PROOF_ID, strictDnsProofId)
            putString(KEY_LAST_ERROR_CODE, lastErrorCode)
            putString(KEY_LAST_ERROR_MESSAGE, lastErrorMessage)
            enforceRoutesEnabled?.let { putBoolean(KEY_ENFORCE_ROUTES_ENABLED, it) }
            userDisconnectEpochMs?.let { putLong(KEY_USER_DISCONNECT_EPOCH_MS, it) }
            filteringDegraded?.let { putBoolean(KEY_FILTERING_DEGRADED, it) }
            putString(KEY_KILL_SWITCH_MODE, killSwitchMode)
            putString(KEY_KILL_SWITCH_CAPABILITY, killSwitchCapability)
            // These four-ish keys are inline literals rather than companion constants, and
            // fromBundle repeats the same strings, so renaming one side alone turns that field
            // into null on read.
            pauseUntilEpochMs?.let { putLong("pauseUntilEpochMs", it) }
            putString("protectionReasonCode", protectionReasonCode)
            shieldBlockedResponses?.let { putLong("shieldBlockedResponses", it) }
            putString("shieldCounterReasonCode", shieldCounterReasonCode)
            appliedWfpFilterCount?.let { putLong("appliedWfpFilterCount", it) }
        }
    }

    /**
     * Produces 28 elements whose index order is exactly the layout fromList decodes, with the
     * trailing fields at indices 20 to 27; reordering or inserting in the middle shifts every
     * later index and breaks decoding, so new fields belong at the end.
     */
    fun toList(): List<Any?> =
        listOf(
            phase,
            protocol,
            serverId,
            selectedProtocol,
            routingMode,
            connectedSinceMs,
            bytesUp,
            bytesDown,
            lastHandshakeAtMs,
            killSwitchArmed,
            alwaysOnEnabled,
            lockdownEnabled,
            includeAllNetworksEnabled,
            strictDnsRequired,
            strictDnsApplied,
            strictDnsProofId,
            lastErrorCode,
            lastErrorMessage,
            enforceRoutesEnabled,
            userDisconnectEpochMs,
            filteringDegraded,
            killSwitchMode,
            killSwitchCapability,
            pauseUntilEpochMs,
            protectionReasonCode,
            shieldBlockedResponses,
            shieldCounterReasonCode,
            appliedWfpFilterCount,
        )

    companion object {
        private const val KEY_PHASE = "phase"
        private const val KEY_PROTOCOL = "protocol"
        private const val KEY_SERVER_ID = "serverId"
        private const val KEY_SELECTED_PROTOCOL = "selectedProtocol"
        private const val KEY_ROUTING_MODE = "routingMode"
        private const val KEY_CONNECTED_SINCE_MS = "connectedSinceMs"
        private const val KEY_BYTES_UP = "bytesUp"
        private const val KEY_BYTES_DOWN = "bytesDown"
        private const val KEY_LAST_HANDSHAKE_AT_MS = "lastHandshakeAtMs"
        private const val KEY_KILL_SWITCH_ARMED = "killSwitchArmed"
        private const val KEY_ALWAYS_ON_ENABLED = "alwaysOnEnabled"
        private const val KEY_LOCKDOWN_ENABLED = "lockdownEnabled"
        private const val KEY_INCLUDE_ALL_NETWORKS_ENABLED = "includeAllNetworksEnabled"
        private const val KEY_STRICT_DNS_REQUIRED = "strictDnsRequired"
        private const val KEY_STRICT_DNS_APPLIED = "strictDnsApplied"
        private const val KEY_STRICT_DNS_PROOF_ID = "strictDnsProofId"
        private const val KEY_LAST_ERROR_CODE = "lastErrorCode"
        private const val KEY_LAST_ERROR_MESSAGE = "lastErrorMessage"
        private const val KEY_ENFORCE_ROUTES_ENABLED = "enforceRoutesEnabled"
        private const val KEY_USER_DISCONNECT_EPOCH_MS = "userDisconnectEpochMs"
        // Unlike the other keys this one is snake case; what matters is that the same string is
        // used for writing and reading.
        private const val KEY_FILTERING_DEGRADED = "filtering_degraded"
        private const val KEY_KILL_SWITCH_MODE = "killSwitchMode"
        private const val KEY_KILL_SWITCH_CAPABILITY = "killSwitchCapability"

        // Bundle.getLong returns 0 for a missing key, so containsKey is checked first to keep an
        // absent value null instead of turning it into 0.
        private fun Bundle.getLongOrNull(key: String): Long? {
            return if (containsKey(key)) getLong(key) else null
        }

        // Missing keys never throw: strings come back null, counters and the three non-null flags
        // fall back to 0 and false, and nullable primitives stay null. killSwitchCapability is
        // read as stored, so a Bundle without that key yields null rather than the constructor
        // default.
        fun fromBundle(bundle: Bundle): TunnelSnapshot {
            val phaseName = bundle.getString(KEY_PHASE)
            // A missing or unrecognised phase name maps to TunnelPhase.error instead of throwing;
            // a null phaseName, for example, matches no entry and falls through the elvis.
            val phase = TunnelPhase.values().firstOrNull { it.name == phaseName } ?: TunnelPhase.error
            return TunnelSnapshot(
                phase = phase,
                protocol = bundle.getString(KEY_PROTOCOL),
                serverId = bundle.getString(KEY_SERVER_ID),
                selectedProtocol = bundle.getString(KEY_SELECTED_PROTOCOL),
                routingMode = bundle.getString(KEY_ROUTING_MODE),
                connectedSinceMs = bundle.getLongOrNull(KEY_CONNECTED_SINCE_MS),
                bytesUp = bundle.getLong(KEY_BYTES_UP, 0),
                bytesDown = bundle.getLong(KEY_BYTES_DOWN, 0),
                lastHandshakeAtMs = bundle.getLongOrNull(KEY_LAST_HANDSHAKE_AT_MS),
                killSwitchArmed = bundle.getBoolean(KEY_KILL_SWITCH_ARMED, false),
                alwaysOnEnabled = bundle.getBoolean(KEY_ALWAYS_ON_ENABLED, false),
                lockdownEnabled = bundle.getBoolean(KEY_LOCKDOWN_ENABLED, false),
                includeAllNetworksEnabled = if (bundle.containsKey(KEY_INCLUDE_ALL_NETWORKS_ENABLED)) bundle.getBoolean(
                    KEY_INCLUDE_ALL_NETWORKS_ENABLED
                ) else null,
                strictDnsRequired = if (bundle.containsKey(KEY_STRICT_DNS_REQUIRED)) bundle.getBoolean(KEY_STRICT_DNS_REQUIRED) else null,
                strictDnsApplied = if (bundle.containsKey(KEY_STRICT_DNS_APPLIED)) bundle.getBoolean(KEY_STRICT_DNS_APPLIED) else null,
                strictDnsProofId = bundle.getString(KEY_STRICT_DNS_PROOF_ID),
                lastErrorCode = bundle.getString(KEY_LAST_ERROR_CODE),
                lastErrorMessage = bundle.getString(KEY_LAST_ERROR_MESSAGE),
                enforceRoutesEnabled = if (bundle.containsKey(KEY_ENFORCE_ROUTES_ENABLED)) bundle.getBoolean(KEY_ENFORCE_ROUTES_ENABLED) else null,
                userDisconnectEpochMs = bundle.getLongOrNull(KEY_USER_DISCONNECT_EPOCH_MS),
                filteringDegraded = if (bundle.containsKey(KEY_FILTERING_DEGRADED)) bundle.getBoolean(KEY_FILTERING_DEGRADED) else null,
                killSwitchMode = bundle.getString(KEY_KILL_SWITCH_MODE),
                killSwitchCapability = bundle.getString(KEY_KILL_SWITCH_CAPABILITY),
                pauseUntilEpochMs = bundle.getLongOrNull("pauseUntilEpochMs"),
                protectionReasonCode = bundle.getString("protectionReasonCode"),
                shieldBlockedResponses = bundle.getLongOrNull("shieldBlockedResponses"),
                shieldCounterReasonCode = bundle.getString("shieldCounterReasonCode"),
                appliedWfpFilterCount = bundle.getLongOrNull("appliedWfpFilterCount"),
            )
        }

        /** Accepts shorter lists written by older layouts; missing fields are inferred from the list size. */
        fun fromList(list: List<Any?>): TunnelSnapshot {
            // Layouts by size: with 14 elements the error code and message sit at 12 and 13; with
            // 15 to 17, includeAllNetworksEnabled takes 12 and the error pair moves to 13 and 14;
            // with 18 or more, strict DNS fields fill 13 to 15 and the error pair sits at 16 and
            // 17.
            val hasIncludeAllNetworks = list.size >= 15
            val hasStrictDns = list.size >= 18
            // In 19-element lists index 18 holds either enforceRoutesEnabled or userDisconnectEpochMs.
            val hasEnforceRoutes = list.size >= 20 || (list.size >= 19 && list[18] is Boolean?)
            // An is Boolean? check also matches a null element, so a 19-element list with null at
            // index 18 gives enforceRoutesEnabled null and userDisconnectEpochMs null. For
            // example, list[18] = 5000L makes hasEnforceRoutes false and hasUserDisconnect true,
            // giving userDisconnectEpochMs 5000, whereas list[18] = true gives
            // enforceRoutesEnabled true and userDisconnectEpochMs null.
            val hasUserDisconnect = list.size >= 20 || (list.size >= 19 && list[18] is Long)
            // offset and offsetCb are the indices of lastErrorCode and lastErrorMessage, which
            // depend on which optional middle groups the list holds: 12 and 13, 13 and 14, or 16
            // and 17.
            val offset =
                if (hasStrictDns) 16 else if (hasIncludeAllNetworks) 13 else 12
            val offsetCb = if (hasStrictDns) 17 else if (hasIncludeAllNetworks) 14 else 13
            // Trailing fields use getOrNull, so any index past the end yields null; for lists
            // shorter than 23 this makes killSwitchCapability null, not the constructor default. A
            // present element of a different type still throws ClassCastException.
            val filteringDegraded = (list.getOrNull(20) as Boolean?)
            val killSwitchMode = (list.getOrNull(21) as String?)
            val killSwitchCapability = (list.getOrNull(22) as String?)
            val pauseUntil = (list.getOrNull(23) as Long?)
            val protectionReasonCode = (list.getOrNull(24) as String?)
            val shieldBlocked = (list.getOrNull(25) as Long?)
            val shieldReason = (list.getOrNull(26) as String?)
            val appliedWfp = (list.getOrNull(27) as Long?)
            // Positions 0 to 11 are cast directly, and the error message index is at least 13, so
            // a list shorter than 14 throws IndexOutOfBoundsException; bytesUp, bytesDown and the
            // three flags must be non-null Long and Boolean values or the cast throws.
            return TunnelSnapshot(
                phase = list[0] as TunnelPhase,
                protocol = list[1] as String?,
                serverId = list[2] as String?,
                selectedProtocol = list[3] as String?,
                routingMode = list[4] as String?,
                connectedSinceMs = list[5] as Long?,
                bytesUp = list[6] as Long,
                bytesDown = list[7] as Long,
                lastHandshakeAtMs = list[8] as Long?,
                killSwitchArmed = list[9] as Boolean,
                alwaysOnEnabled = list[10] as Boolean,
                lockdownEnabled = list[11] as Boolean,
                includeAllNetworksEnabled = if (hasIncludeAllNetworks) list[12] as Boolean? else null,
                strictDnsRequired = if (hasStrictDns) list[13] as Boolean? else null,
                strictDnsApplied = if (hasStrictDns) list[14] as Boolean? else null,
                strictDnsProofId = if (hasStrictDns) list[15] as String? else null,
                lastErrorCode = list[offset] as String?,
                lastErrorMessage = list[offsetCb] as String?,
                enforceRoutesEnabled = if (hasEnforceRoutes) list[18] as Boolean? else null,
                userDisconnectEpochMs = if (hasUserDisconnect) {
                    // With 20 or more elements both fields have their own slots, 18 and 19; with
                    // exactly 19, index 18 holds the user-disconnect time, which hasUserDisconnect
                    // has already confirmed is a Long.
                    if (list.size >= 20) list[19] as Long? else list[18] as Long?
                } else {
                    null
                },
                filteringDegraded = filteringDegraded,
                killSwitchMode = killSwitchMode,
                killSwitchCapability = killSwitchCapability,
                pauseUntilEpochMs = pauseUntil,
                protectionReasonCode = protectionReasonCode,
                shieldBlockedResponses = shieldBlocked,
                shieldCounterReasonCode = shieldReason,
                appliedWfpFilterCount = appliedWfp,
            )
        }
    }
}
