package unnamed;

/**
 * An activity's lifecycle registry: its current state.
 */
public final class ActivityLifecycle {
    public volatile LifecycleState currentState = LifecycleState.INITIALIZED;
}
