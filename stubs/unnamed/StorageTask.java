// Part of the flutter_secure_storage stand-in. Kind 14 is a read task (store, callback, key);
// kind 22 is the read's callback (value slot, latch, error slot) that releases the waiting caller.
package unnamed;

import java.util.concurrent.CountDownLatch;

public final class StorageTask implements Runnable, StorageCallback {
    public final Object callback;
    private final Object first;
    private final Object second;
    private final Object third;
    private final int kind;

    public StorageTask(Object valueHolder, Object latch, Object errorHolder, int kind, boolean unused) {
        this.first = valueHolder;
        this.second = latch;
        this.third = errorHolder;
        this.callback = null;
        this.kind = kind;
    }

    public StorageTask(Object storage, Object callback, Object storageKey, int kind) {
        this.first = storage;
        this.callback = callback;
        this.second = storageKey;
        this.third = null;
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
            value = ((SecureStorage) first).read((String) second);
        } catch (RuntimeException error) {
            result.onError(error);
            return;
        }
        result.onSuccess(value);
    }

    @Override
    public void onSuccess(Object value) {
        ((ValueHolder) first).value = value;
        ((CountDownLatch) second).countDown();
    }

    @Override
    public void onError(Exception error) {
        ((ValueHolder) third).value = error;
        ((CountDownLatch) second).countDown();
    }
}
