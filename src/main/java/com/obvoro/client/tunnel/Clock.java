package com.obvoro.client.tunnel;

/**
 * Supplies the current time in milliseconds through nowMs.
 */
public interface Clock {
    long nowMs();
}
