/*
 * An element map read by key; plus copies it, stores the job under ContextKeys.KEY, replacing any
 * earlier one, and returns a new context while leaving this one unchanged.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** A coroutine context: elements by key. */
public final class ContextMap {
    private final Map<Object, Object> elements;

    public ContextMap(Map<Object, Object> elements) {
        this.elements = elements;
    }

    public Object get(Object key) {
        return elements.get(key);
    }

    /** This context with the job under the job's key. */
    public ContextMap plus(DefaultJob job) {
        HashMap<Object, Object> copy = new HashMap<>(elements);
        copy.put(ContextKeys.KEY, job);
        return new ContextMap(copy);
    }
}
