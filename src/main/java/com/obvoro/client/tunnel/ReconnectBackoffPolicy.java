/*
 * Decides whether a dropped tunnel should reconnect and how long to wait, using exponential
 * backoff bounded by a total retry window. decide checks the window first and only then asks
 * nextDelayMs for a delay, which reads the injected jitter source once.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.math.MathKt;

import unnamed.IndexedSupplier;

public final class ReconnectBackoffPolicy {
    private final long baseDelayMs;
    private final Function0 jitterSource;
    private final long maxDelayMs;
    private final long maxRetryWindowMs;

    public ReconnectBackoffPolicy() {
        this(0L, 0L, 0L, null, 15, null);
    }

    public static double defaultJitter() {
        return Math.random();
    }

    public ReconnectBackoffPolicy(
            long baseDelayMs, long maxDelayMs, long maxRetryWindowMs, Function0 jitterSource, int mask,
            DefaultConstructorMarker marker) {
        // Mask bits 1, 2, 4 and 8 fill in a 1500 ms base, a 15000 ms cap, a 90000 ms window and a
        // default jitter supplier.
        this(
                (mask & 1) != 0 ? 1500L : baseDelayMs,
                (mask & 2) != 0 ? 15000L : maxDelayMs,
                (mask & 4) != 0 ? 90000L : maxRetryWindowMs,
                (mask & 8) != 0 ? new IndexedSupplier(12) : jitterSource);
    }

    public ReconnectBackoffPolicy(
            long baseDelayMs, long maxDelayMs, long maxRetryWindowMs, Function0 jitterSource) {
        this.baseDelayMs = baseDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.maxRetryWindowMs = maxRetryWindowMs;
        this.jitterSource = jitterSource;
    }

    public final RetryDecision decide(Long windowStartMs, long nowMs, int attempt) {
        // A null window start never stops retries; otherwise, once the window has fully passed
        // since it, the decision is to stop with no delay.
        if (windowStartMs != null && nowMs - windowStartMs >= this.maxRetryWindowMs) {
            return new RetryDecision(false, null);
        }
        return new RetryDecision(true, nextDelayMs(attempt));
    }

    // Exponential backoff with +/-10% jitter, clamped to [baseDelayMs, maxDelayMs].
    public final long nextDelayMs(int attempt) {
        double baseDelayMs = this.baseDelayMs;
        double exponent = attempt;
        // With base 1500: attempt 2 gives 6000, and jitter 0.5 gives factor 1.0, so 6000; attempt
        // 4 gives 24000, capped to 15000; attempt 0 with jitter 0 gives 1350, raised to 1500.
        double exponentialDelay = Math.pow(2.0, exponent) * baseDelayMs;
        double jitter = Math.max(0.0, Math.min(1.0,
                ((Number) this.jitterSource.invoke()).doubleValue()));
        double delay = exponentialDelay * (jitter * 0.2 + 0.9);
        return Math.min(this.maxDelayMs, Math.max(this.baseDelayMs, MathKt.roundToLong(delay)));
    }
}
