/*
 * Persists the desired tunnel state through load and save. It records a user disconnect by loading
 * the state, changing it and saving it back.
 */
package com.obvoro.client.tunnel

interface DesiredStateStore {
  fun load(): PersistedTunnelState
  fun save(state: PersistedTunnelState)

  fun recordNativeUserDisconnectEpoch(epochMs: Long): Long {
    val current = load()
    // Always strictly after the last recorded disconnect epoch.
    val normalizedEpoch = maxOf(epochMs, (current.latestNativeUserDisconnectEpochMs ?: 0L) + 1L)
    // A stored epoch of 1000 and an input of 900 save 1001, and updatedAtMs never moves backwards.
    save(
      current.copy(
        desiredState = DesiredTunnelState.DISCONNECTED,
        updatedAtMs = maxOf(current.updatedAtMs, normalizedEpoch),
        latestNativeUserDisconnectEpochMs = normalizedEpoch,
      ),
    )
    return normalizedEpoch
  }
}
