/*
 * A TaskContext whose subclasses run each block within a given context.
 */
package unnamed;

/** Runs tasks on some thread or pool. */
public abstract class TaskDispatcher implements TaskContext {
    public abstract void dispatch(TaskContext context, Runnable block);
}
