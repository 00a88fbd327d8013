/*
 * Restart scheduler that ignores delayMs and runs the action at once, on the calling thread,
 * before scheduleRestart returns; there is one shared INSTANCE.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

public final class ImmediateHandoffRestartScheduler implements HandoffRestartScheduler {
    public static final ImmediateHandoffRestartScheduler INSTANCE;

    static {
        ImmediateHandoffRestartScheduler instance = new ImmediateHandoffRestartScheduler();
        INSTANCE = instance;
    }

    private ImmediateHandoffRestartScheduler() {
    }

    @Override
    public void scheduleRestart(long delayMs, Function0 action) {
        // A null action fails here with a NullPointerException.
        action.getClass();
        action.invoke();
    }
}
