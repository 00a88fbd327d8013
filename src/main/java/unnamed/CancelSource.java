/*
 * The flag is volatile, so a cancel made on one thread is seen by tasks checking it on another.
 */
package unnamed;

/** Cancels the tasks that hold its token. */
public final class CancelSource {
    public final Object token = new Object();
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
