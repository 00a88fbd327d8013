/*
 * Two singleton StageResult values, compared by identity.
 */
package unnamed;

/** A request that joined the stage in flight, or one that conflicts with it. */
public enum StageOutcome implements StageResult {
    JOINED,
    CONFLICT
}
