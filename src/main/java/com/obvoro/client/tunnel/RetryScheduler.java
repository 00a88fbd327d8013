package com.obvoro.client.tunnel;

import unnamed.PropertyGetter;

public interface RetryScheduler {
    void cancelAll();

    void schedule(long delayMs, PropertyGetter action);
}
