/*
 * Runs retry commands after delays on an Android Handler and keeps every posted runnable in a
 * pending list, so cancelAll can pull all outstanding callbacks from the handler at once. Each
 * runnable drops itself from the list just before its command runs, and a post the handler rejects
 * is taken out again and logged. Every access to the list locks on the list itself.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MetricsLogger;
import kotlin.jvm.internal.Ref;

public final class HandlerRetryScheduler implements RetryScheduler {
    private final Handler handler;
    private final List<Runnable> pending;

    // Falls back to a main-looper handler when bit 1 of mask is set.
    public HandlerRetryScheduler(Handler handler, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new Handler(Looper.getMainLooper()) : handler);
    }

    /**
     * The entry is removed before the command runs, so a throwing command cannot leave it behind
     * in the list.
     */
    private static final void runScheduled(HandlerRetryScheduler scheduler, Function0 command, Ref.ObjectRef objectRef) {
        synchronized (scheduler.pending) {
            List<Runnable> list = scheduler.pending;
            Runnable runnable = (Runnable) objectRef.element;
            list.remove(runnable);
        }
        command.invoke();
    }

    public HandlerRetryScheduler(Handler handler) {
        this.handler = handler;
        // Collections.synchronizedList uses itself as its lock, so the explicit synchronized
        // blocks on pending share that same monitor.
        List<Runnable> synchronizedList = Collections.synchronizedList(new ArrayList<>());
        this.pending = synchronizedList;
    }

    public HandlerRetryScheduler() {
        this(null, 1, null);
    }

    @Override // RetryScheduler
    public void cancelAll() {
        // Iterating a synchronized list requires holding its lock, which also keeps schedule from
        // adding during the sweep.
        synchronized (this.pending) {
            Iterable<Runnable> iterable = this.pending;
            Handler handler = this.handler;
            for (Runnable runnable : iterable) {
                handler.removeCallbacks(runnable);
            }
            this.pending.clear();
        }
    }

    @Override // RetryScheduler
    public void schedule(long delayMs, Function0 command) {
        // The holder lets the runnable remove itself from pending once it has run.
        Ref.ObjectRef objectRef = new Ref.ObjectRef();
        objectRef.element = (Runnable) () -> runScheduled(this, command, objectRef);
        // Added before posting: in the reverse order the handler's thread could run the runnable
        // and self-remove first, and the later add would leave a stale entry.
        synchronized (this.pending) {
            List<Runnable> list = this.pending;
            Runnable runnable = (Runnable) objectRef.element;
            list.add(runnable);
        }
        Handler handler = this.handler;
        Runnable postedRunnable = (Runnable) objectRef.element;
        if (handler.postDelayed(postedRunnable, delayMs)) {
            return;
        }
        // A rejected runnable is removed so the list holds only posts the handler accepted.
        synchronized (this.pending) {
            List<Runnable> list = this.pending;
            Runnable runnable = (Runnable) objectRef.element;
            list.remove(runnable);
        }
        MetricsLogger.log("Tunnel retry scheduler rejected delayed command");
    }
}
