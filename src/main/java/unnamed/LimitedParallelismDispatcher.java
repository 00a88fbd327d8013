/*
 * Runs tasks through another TaskDispatcher while keeping at most parallelism of them in flight.
 * dispatch always enqueues into a ConcurrentTaskQueue. When a slot is free, it claims one in
 * runningWorkers$volatile under lock and sends the next queued task on, wrapped in a DispatchTask.
 * takeNextTask hands out queued tasks and gives up the slot once the queue is empty. Slot changes
 * and the size check share one lock, so a queued task is not left without a worker.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class LimitedParallelismDispatcher extends TaskDispatcher implements ParallelSource {
    public static final AtomicIntegerFieldUpdater RUNNING_WORKERS_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
            LimitedParallelismDispatcher.class, "runningWorkers$volatile");
    
    private volatile int runningWorkers$volatile;

    public final TaskDispatcher dispatcher;

    public final int parallelism;

    public final ConcurrentTaskQueue queue;

    public final Object lock;

    public LimitedParallelismDispatcher(TaskDispatcher taskDispatcher, int parallelism) {
        if ((taskDispatcher instanceof ParallelSource ? (ParallelSource) taskDispatcher : null) == null) {
            int defaultDelay = DefaultDelayHolder.value;
        }
        this.dispatcher = taskDispatcher;
        this.parallelism = parallelism;
        this.queue = new ConcurrentTaskQueue();
        this.lock = new Object();
    }

    @Override // unnamed.TaskDispatcher
    public final void dispatch(TaskContext context, Runnable runnable) {
        this.queue.addTask(runnable);
        // The unlocked read is only a fast path. The count is read again under lock because
        // another thread may have filled the last slot in between. With no free slot, the task
        // stays queued for whichever worker next calls takeNextTask.
        if (RUNNING_WORKERS_UPDATER.get(this) < this.parallelism) {
            synchronized (this.lock) {
                if (RUNNING_WORKERS_UPDATER.get(this) >= this.parallelism) {
                    return;
                }
                RUNNING_WORKERS_UPDATER.incrementAndGet(this);
            }
            // A null here means takeNextTask found nothing and has already released the slot
            // claimed above.
            Runnable next = takeNextTask();
            if (next != null) {
                try {
                    DispatchTask task = new DispatchTask(this, next, 1, false);
                    TaskDispatcher taskDispatcher = this.dispatcher;
                    DispatchUtils.dispatchSafely(taskDispatcher, this, task);
                    return;
                } catch (Throwable e) {
                    // If the hand-off fails, the slot claimed above is given back before the
                    // exception propagates.
                    RUNNING_WORKERS_UPDATER.decrementAndGet(this);
                    throw e;
                }
            }
        }
    }

    public final Runnable takeNextTask() {
        while (true) {
            Runnable runnable = (Runnable) this.queue.removeFirstOrNull();
            if (runnable != null) {
                return runnable;
            }
            synchronized (this.lock) {
                // The slot is dropped and the size checked under the same lock that dispatch uses
                // to claim a slot. A thread may add a task after the failed poll while seeing
                // every slot taken; that task is found here, and the slot is reclaimed to run it.
                RUNNING_WORKERS_UPDATER.decrementAndGet(this);
                if (this.queue.getSize() == 0) {
                    return null;
                }
                RUNNING_WORKERS_UPDATER.incrementAndGet(this);
            }
        }
    }

    @Override
    public final String toString() {
        return this.dispatcher + ".limitedParallelism(" + this.parallelism + ")";
    }
}
