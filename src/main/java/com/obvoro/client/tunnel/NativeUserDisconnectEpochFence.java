/*
 * Keeps the newest native user-disconnect epoch, loaded from DesiredStateStore at construction,
 * and rejects connect attempts that ObvoroVpnServiceKt judges to be older than it. admit and
 * runIfCurrent check and act under one lock, so record cannot raise the epoch between the check
 * and the action. isCurrent reads the volatile field without locking.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

public final class NativeUserDisconnectEpochFence {
    private final DesiredStateStore epochStore;
    private final Object lock;
    /**
     * Volatile so that the lock-free reads in isCurrent, shouldReject and getLatestEpochMs see the
     * newest value.
     */
    private volatile Long storedLatestEpochMs;

    public NativeUserDisconnectEpochFence(DesiredStateStore epochStore) {
        epochStore.getClass();
        this.epochStore = epochStore;
        this.lock = new Object();
        this.storedLatestEpochMs = epochStore.load().getLatestNativeUserDisconnectEpochMs();
    }

    public final NativeConnectAdmission admit(Long clientConnectStartedAtMs) {
        synchronized (lock) {
            if (shouldReject(clientConnectStartedAtMs)) {
                return null;
            }
            return new NativeConnectAdmission(clientConnectStartedAtMs, this);
        }
    }

    public final Long getLatestEpochMs() {
        return this.storedLatestEpochMs;
    }

    public final boolean isCurrent(Long clientConnectStartedAtMs) {
        return !shouldReject(clientConnectStartedAtMs);
    }

    public final long record(long desiredEpochMs) {
        long local;
        synchronized (lock) {
            Long latestEpochMs = storedLatestEpochMs;

            long latest;

            if (latestEpochMs != null) {
                latest = latestEpochMs.longValue();
            } else {
                latest = 0L;
            }
            // Epochs only increase: with latest 1000, desired 900 gives 1001 and desired 1500
            // gives 1500; with no stored epoch the floor is 1.
            storedLatestEpochMs = Math.max(desiredEpochMs, latest + 1L);
            local = storedLatestEpochMs;
        }

        long persistedEpochMs;
        try {
            // Persisted outside the lock, so store I/O does not block admission checks.
            persistedEpochMs = epochStore.recordNativeUserDisconnectEpoch(local);
        } catch (Exception error) {
            TunnelLogger.INSTANCE.w("NativeUserDisconnectEpochFence",
                    "Failed to persist native user disconnect epoch; keeping in-process disconnect authority", error);
            // On failure, the in-memory epoch still blocks older connects in this process.
            return local;
        }

        long result;
        synchronized (lock) {
            long current;
            Long currentEpochMs = this.storedLatestEpochMs;

            if (currentEpochMs != null) {
                current = currentEpochMs.longValue();
            } else {
                current = 0L;
            }
            // max keeps any larger epoch recorded concurrently in the meantime; for example, local
            // 1001 with a stored result of 1005 ends at 1005.
            this.storedLatestEpochMs = Math.max(persistedEpochMs, current);
            result = this.storedLatestEpochMs;
        }
        return result;
    }

    public final boolean runIfCurrent(Long clientConnectStartedAtMs, Function0 block) {
        block.getClass();
        synchronized (lock) {
            if (shouldReject(clientConnectStartedAtMs)) {
                return false;
            }
            block.invoke();
            return true;
        }
    }

    public final boolean shouldReject(Long clientConnectStartedAtMs) {
        return ObvoroVpnServiceKt.shouldRejectFlutterConnectAfterNativeUserDisconnect(clientConnectStartedAtMs, this.storedLatestEpochMs);
    }
}
