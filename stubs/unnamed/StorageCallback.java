// Part of the flutter_secure_storage stand-in: the result of one storage task.
package unnamed;

public interface StorageCallback {
    void onSuccess(Object value);

    void onError(Exception error);
}
