/*
 * A no-argument function holding a dispatcher, a task, an AtomicReference and a CountDownLatch,
 * which together let one thread run a task while another waits on the latch. invoke hands all four
 * to TunnelCommandDispatcher.runAwaitedTaskAndSignal and returns its result.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.TunnelCommandDispatcher;

/**
 * The command dispatcher's awaited task (kind 2): runs it, records its failure, releases the waiter.
 */
public final class AwaitedTaskLambda implements Function0<Object> {
    private final TunnelCommandDispatcher dispatcher;
    private final Function0 task;
    private final AtomicReference failure;
    private final CountDownLatch latch;
    private final int kind;

    public AwaitedTaskLambda(TunnelCommandDispatcher dispatcher, Function0 task, AtomicReference failure, CountDownLatch latch, int kind) {
        this.dispatcher = dispatcher;
        this.task = task;
        this.failure = failure;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Any kind but 2 throws when invoked, not when built.
        if (kind != 2) {
            throw new IllegalStateException("unknown awaited task kind " + kind);
        }
        return TunnelCommandDispatcher.runAwaitedTaskAndSignal(dispatcher, task, failure, latch);
    }
}
