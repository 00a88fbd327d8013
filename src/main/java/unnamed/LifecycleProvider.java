/*
 * Anything that can hand out its lifecycle handle through getLifecycle.
 */
package unnamed;

public interface LifecycleProvider {
    LifecycleHandle getLifecycle();
}
