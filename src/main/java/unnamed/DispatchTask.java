/*
 * Runs a dispatcher's queued work on one thread. It runs the task it was given, then keeps asking
 * the dispatcher for the next task until none is left.
 */
package unnamed;

/** A worker of a limited-parallelism dispatcher: runs its task, then the queued ones, then frees its slot. */
public final class DispatchTask implements Runnable {
    public final LimitedParallelismDispatcher dispatcher;
    public Runnable current;
    public final int kind;
    public final boolean flag;

    public DispatchTask(LimitedParallelismDispatcher dispatcher, Runnable current, int kind, boolean flag) {
        this.dispatcher = dispatcher;
        this.current = current;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The loop ends only when takeNextTask returns null. Because current is reassigned on each
        // pass, the field always holds the task being run.
        while (current != null) {
            current.run();
            current = dispatcher.takeNextTask();
        }
    }
}
