// Part of the flutter_secure_storage stand-in: releases a waiting caller, keeping any error.
package unnamed;

import java.util.concurrent.CountDownLatch;

public final class LatchCallback implements StorageCallback {
    private final CountDownLatch latch;
    private final ValueHolder errorHolder;
    private final int kind;

    public LatchCallback(CountDownLatch latch, ValueHolder errorHolder, int kind) {
        this.latch = latch;
        this.errorHolder = errorHolder;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object value) {
        latch.countDown();
    }

    @Override
    public void onError(Exception error) {
        errorHolder.value = error;
        latch.countDown();
    }
}
