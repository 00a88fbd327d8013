/*
 * Contract for scheduling a command to run after a delay in milliseconds.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

public interface HandoffRestartScheduler {
    void scheduleRestart(long delayMs, Function0 command);
}
