/*
 * A task with public result, exception and complete fields and a list of listeners added in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A task that completes once, telling its listeners. */
public class PendingTask {
    private final List<Object> listeners = new ArrayList<>();
    public Object result;
    public Exception exception;
    public boolean complete;

    public PendingTask addCompletionListener(Object listener) {
        // Only records the listener and returns the task, so calls can be chained.
        listeners.add(listener);
        return this;
    }
}
