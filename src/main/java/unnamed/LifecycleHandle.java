package unnamed;

/** A component's lifecycle. */
public abstract class LifecycleHandle {
}
