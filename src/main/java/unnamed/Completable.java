/*
 * Gets the completed Task as its only argument.
 */
package unnamed;

/** Told when a task completes. */
public interface Completable {
    void onComplete(Task task);
}
