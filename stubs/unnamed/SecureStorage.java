// Stand-in for the flutter_secure_storage plugin's store (outside code): values are kept in the
// app's private preferences under prefixed keys. Tasks run on the caller's thread, and their
// results go to the callbacks they carry (StorageTask, ChannelTask, LatchCallback).
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecureStorage {
    private static final String PREFERENCES = "FlutterSecureStorage";
    private static final String KEY_PREFIX = "secure_storage.";
    private final Context context;
    private SharedPreferences preferences;

    public SecureStorage(Context context) {
        this.context = context;
    }

    public void initialize(StorageOptions options, StorageCallback callback) {
        try {
            preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            callback.onSuccess(null);
        } catch (RuntimeException error) {
            callback.onError(error);
        }
    }

    public String storageKey(String key) {
        return KEY_PREFIX + key;
    }

    /** Runs the task; the flag (run in the background) has no effect here. */
    public void runTask(Runnable task, boolean background) {
        task.run();
    }

    String read(String storageKey) {
        return requireOpen().getString(storageKey, null);
    }

    void write(String storageKey, String value) {
        // The value is stored as plain text, while the plugin encrypts values before writing them
        // to preferences.
        if (!requireOpen().edit().putString(storageKey, value).commit()) {
            throw new IllegalStateException("secure storage write failed");
        }
    }

    private SharedPreferences requireOpen() {
        if (preferences == null) {
            throw new IllegalStateException("secure storage is not initialized");
        }
        return preferences;
    }
}
