package com.obvoro.client.tunnel;

import unnamed.PropertyGetter;

/**
 * Runs command after delayMs milliseconds; this interface offers no way to cancel it.
 */
public interface HandoffRestartScheduler {
    void scheduleRestart(long delayMs, PropertyGetter command);
}
