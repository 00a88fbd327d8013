/*
 * Schedules delayed retry actions and cancels every pending one at once.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

public interface RetryScheduler {
    void cancelAll();

    void schedule(long delayMs, Function0 action);
}
