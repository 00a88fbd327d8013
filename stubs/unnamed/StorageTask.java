// Part of the flutter_secure_storage stand-in. Kind 14 is a read task (store, callback, key);
// kind 22 is the read's callback (value slot, latch, error slot) that releases the waiting caller.
package unnamed;

import java.util.concurrent.CountDownLatch;

public final class StorageTask implements Runnable, StorageCallback {
    public final Object callback;
    private final SecureStorage storage;
    private final String storageKey;
    private final ValueHolder valueHolder;
    private final CountDownLatch latch;
    private final ValueHolder errorHolder;
    private final int kind;

    public StorageTask(Object valueHolder, Object latch, Object errorHolder, int kind, boolean unused) {
        this.valueHolder = (ValueHolder) valueHolder;
        this.latch = (CountDownLatch) latch;
        this.errorHolder = (ValueHolder) errorHolder;
        this.storage = null;
        this.storageKey = null;
        this.callback = null;
        this.kind = kind;
    }

    public StorageTask(Object storage, Object callback, Object storageKey, int kind) {
        this.storage = (SecureStorage) storage;
        this.callback = callback;
        this.storageKey = (String) storageKey;
        this.valueHolder = null;
        this.latch = null;
        this.errorHolder = null;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 14) {
            throw new IllegalStateException("not a storage task: " + kind);
        }
        StorageCallback result = (StorageCallback) callback;
        String value;
        try {
            value = storage.read(storageKey);
        } catch (RuntimeException error) {
            result.onError(error);
            return;
        }
        result.onSuccess(value);
    }

    @Override
    public void onSuccess(Object value) {
        valueHolder.value = value;
        latch.countDown();
    }

    @Override
    public void onError(Exception error) {
        errorHolder.value = error;
        latch.countDown();
    }
}
