package unnamed;

/** What a stage request became: joined, in conflict, or a new stage in flight. */
public interface StageResult {
}
