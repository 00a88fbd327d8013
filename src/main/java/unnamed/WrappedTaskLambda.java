/*
 * A Function0 that keeps a kind and a task and, when invoked, hands the task to
 * TunnelCommandDispatcher.runWrappedTask and returns its result.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.TunnelCommandDispatcher;

/**
 * The command dispatcher's fire-and-forget wrapper (kind 6): failures are logged, errors rethrown.
 */
public final class WrappedTaskLambda implements Function0<Object> {
    private final int kind;
    private final Function0 task;

    public WrappedTaskLambda(int kind, Function0 task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public Object invoke() {
        // Only kind 6 is handled; any other kind throws on each invoke, not at construction.
        if (kind != 6) {
            throw new IllegalStateException("unknown wrapped task kind " + kind);
        }
        return TunnelCommandDispatcher.runWrappedTask(task);
    }
}
