/*
 * updateData takes a transform and a continuation handle; data exposes a DataFlow.
 */
package unnamed;

/** A store of one value: its data flow and transactional updates. */
public interface ValueStore {
    Object updateData(UpdateTransform transform, ResumeHandle continuation);

    DataFlow data();
}
