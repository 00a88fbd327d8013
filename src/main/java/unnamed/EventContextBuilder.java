/*
 * A fluent builder that collects a backend name, a priority and extras, then packs them into a
 * PersistedEvent. Its schedule method only writes a debug log line naming the backend and the
 * attempt.
 */
package unnamed;

/** Builds a transport context; also the scheduler that reschedules one. */
public class EventContextBuilder {
    private String backendName;
    public Object priority;
    public byte[] extras;

    public EventContextBuilder setBackendName(String backendName) {
        this.backendName = backendName;
        return this;
    }

    /**
     * Each call makes a new PersistedEvent from the current fields. Fields never set are passed as
     * null.
     */
    public PersistedEvent build() {
        return new PersistedEvent(backendName, priority, extras);
    }

    public void schedule(PersistedEvent context, int attempt, boolean force) {
        android.util.Log.d("EventScheduler", "schedule " + context.backendName + " attempt " + attempt);
    }
}
