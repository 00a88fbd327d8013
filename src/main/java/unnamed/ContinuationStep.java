/*
 * Maps the previous step's value to the PendingTask that continues the chain.
 */
package unnamed;

/** The next step of a task chain. */
public interface ContinuationStep {
    PendingTask then(Object value);
}
