/*
 * Builds a task that has already completed with the given failure, using a throwaway TaskSource
 * with a null token.
 */
package unnamed;

/** Already completed tasks. */
public final class TaskResults {
    private TaskResults() {
    }

    public static PendingTask forException(Exception exception) {
        TaskSource source = new TaskSource(null);
        source.setException(exception);
        return source.task;
    }
}
