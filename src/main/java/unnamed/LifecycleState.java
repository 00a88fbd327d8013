package unnamed;

/**
 * Lifecycle states in order, so a state at or after RESUMED compares as resumed.
 */
public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
