package unnamed;

/** A supervisor job, added to a scope's context when it has none. */
public final class DefaultJob {
}
