/*
 * Two answers to a permission request: an enabled state, or word that a request is already
 * running.
 */
package unnamed;

/** Answers a permission request channel: an enabled state, or a request already in progress. */
public interface PermissionCallback {
    void setEnabledState(boolean enabled);

    void reportPermissionInProgress();
}
