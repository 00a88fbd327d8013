/*
 * A stored transport context: backend name, priority and raw extra bytes, all fixed at
 * construction.
 */
package unnamed;

/** A stored transport context: backend, priority and extras. */
public final class PersistedEvent {
    public final String backendName;
    public final Object priority;
    public final byte[] extras;

    /**
     * Package-private, so code outside the package can't call it directly.
     */
    PersistedEvent(String backendName, Object priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    public static EventContextBuilder builder() {
        return new EventContextBuilder();
    }
}
