/*
 * Callback that receives the exception of a failed storage task.
 */
package unnamed;

/** Told when a storage task fails. */
public interface StorageErrorListener {
    void onStorageError(Exception error);
}
