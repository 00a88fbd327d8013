/*
 * Ties one connect start time to the fence that issued it. Each check asks the fence again, so an
 * admission goes stale once a later disconnect epoch is recorded. runIfCurrent runs the block
 * under the fence's lock, and only while the admission is still current.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

public final class NativeConnectAdmission implements TunnelConnectAdmission {
    private final Long clientConnectStartedAtMs;
    private final NativeUserDisconnectEpochFence fence;

    public NativeConnectAdmission(Long clientConnectStartedAtMs, NativeUserDisconnectEpochFence fence) {
        this.clientConnectStartedAtMs = clientConnectStartedAtMs;
        this.fence = fence;
    }

    @Override
    public boolean isCurrent() {
        return this.fence.isCurrent(this.clientConnectStartedAtMs);
    }

    @Override
    public boolean runIfCurrent(Function0 block) {
        block.getClass();
        return this.fence.runIfCurrent(this.clientConnectStartedAtMs, block);
    }
}
