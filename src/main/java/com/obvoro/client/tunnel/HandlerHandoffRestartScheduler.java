/*
 * Runs a handoff restart command after a delay by posting it to an Android Handler, which the
 * no-argument constructor binds to the main looper.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.os.Handler;
import android.os.Looper;

import unnamed.MetricsLogger;

public final class HandlerHandoffRestartScheduler implements HandoffRestartScheduler {
    private final Handler handler;

    // Falls back to a main-looper handler when bit 1 of mask is set.
    public HandlerHandoffRestartScheduler(Handler handler, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new Handler(Looper.getMainLooper()) : handler);
    }

    public HandlerHandoffRestartScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override // HandoffRestartScheduler
    public void scheduleRestart(long delayMs, Function0 command) {
        // postDelayed returns false when the message could not be queued, such as when the looper
        // is exiting; the command then never runs and only a log line records it.
        if (!this.handler.postDelayed(command::invoke, delayMs)) {
            MetricsLogger.log("Tunnel handoff restart scheduler rejected delayed command");
        }
    }

    public HandlerHandoffRestartScheduler() {
        this(null, 1, null);
    }
}
