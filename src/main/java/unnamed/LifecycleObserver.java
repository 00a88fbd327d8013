package unnamed;

/** Observes a component's lifecycle. */
public interface LifecycleObserver {
}
