/*
 * Forwards a block to a dispatcher. Anything the dispatcher throws, Error included, is rethrown as
 * an IllegalStateException that names the dispatcher and keeps the original as its cause.
 */
package unnamed;

/** Dispatches on another dispatcher, naming it when it fails. */
public final class DispatchUtils {
    private DispatchUtils() {
    }

    public static void dispatchSafely(TaskDispatcher dispatcher, TaskContext context, Runnable block) {
        try {
            dispatcher.dispatch(context, block);
        } catch (Throwable e) {
            throw new IllegalStateException("Coroutine dispatcher " + dispatcher + " threw an exception", e);
        }
    }
}
