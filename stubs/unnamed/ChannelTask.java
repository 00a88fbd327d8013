// Part of the flutter_secure_storage stand-in: a write task (store, key, value, callback). The
// engine's system channel uses the same shape (messenger, name, codec, null) and never runs it.
package unnamed;

public final class ChannelTask implements Runnable {
    private final Object owner;
    private final Object name;
    private final Object payload;
    private final Object callback;

    public ChannelTask(Object owner, Object name, Object payload, Object callback) {
        this.owner = owner;
        this.name = name;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        StorageCallback result = (StorageCallback) callback;
        try {
            ((SecureStorage) owner).write((String) name, (String) payload);
        } catch (RuntimeException error) {
            result.onError(error);
            return;
        }
        result.onSuccess(null);
    }
}
