/*
 * Owns one PendingTask and completes it by storing either a result or an exception and then
 * setting its complete flag; the token is kept but not read here.
 */
package unnamed;

/** Completes the task it owns. */
public final class TaskSource {
    public final PendingTask task = new PendingTask();
    public final Object token;

    public TaskSource(Object token) {
        this.token = token;
    }

    public void setResult(Object result) {
        task.result = result;
        task.complete = true;
    }

    public void setException(Exception exception) {
        task.exception = exception;
        task.complete = true;
    }
}
