/*
 * Subclasses decide how launch delivers the input; this base holds no state.
 */
package unnamed;

/**
 * Launches an activity-result request with its input.
 */
public abstract class ResultLauncher {
    public abstract void launch(Object input);
}
