/*
 * Callback that is handed the untyped result of a succeeded task.
 */
package unnamed;

/** Told when a storage task succeeds. */
public interface StorageSuccessListener {
    void onSuccess(Object value);
}
