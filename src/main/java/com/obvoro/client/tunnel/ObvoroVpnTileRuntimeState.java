/*
 * Process-wide holder of the latest tunnel snapshot for the Quick Settings tile. Writers are
 * synchronized and report whether the phase changed, while readers read the volatile field without
 * locking.
 */
package com.obvoro.client.tunnel;

public final class ObvoroVpnTileRuntimeState {
    /**
     * Volatile so that readers without the lock see the latest snapshot; null means nothing has
     * been recorded, or the snapshot was cleared.
     */
    private static volatile TunnelSnapshot snapshot;
    public static final ObvoroVpnTileRuntimeState INSTANCE = new ObvoroVpnTileRuntimeState();

    private ObvoroVpnTileRuntimeState() {
    }

    /**
     * Returns true only when a snapshot was present.
     */
    public final boolean clear() {
        synchronized (this) {
            boolean cleared = false;
            if (snapshot != null) {
                snapshot = null;
                cleared = true;
            }

            return cleared;
        }
    }

    public final TunnelPhase currentPhase() {
        TunnelSnapshot current = snapshot;
        TunnelPhase phase;
        if (current != null) {
            phase = current.getPhase();
        } else {
            phase = null;
        }

        return phase;
    }

    public final TunnelSnapshot currentSnapshot() {
        return snapshot;
    }

    public final synchronized boolean record(TunnelPhase phase) {
        // Wraps a bare phase in a snapshot whose other fields are null, zero or false, marked with
        // the os_lockdown string.
        return this.record(new TunnelSnapshot(phase, null, null, null, null, null, 0L, 0L, null, false, false, false, null, null, null, null, null, null, null, null, null, null, "os_lockdown", null, null, null, null, null));
    }

    /**
     * Always stores the new snapshot but returns true only when its phase differs from the
     * previous one; a first record after a clear returns true unless its phase is null.
     */
    public final synchronized boolean record(TunnelSnapshot snapshot) {
        TunnelSnapshot current = ObvoroVpnTileRuntimeState.snapshot;
        TunnelPhase previousPhase;
        if (current != null) {
            previousPhase = current.getPhase();
        } else {
            previousPhase = null;
        }

        boolean changed = previousPhase != snapshot.getPhase();
        ObvoroVpnTileRuntimeState.snapshot = snapshot;
        return changed;
    }
}
