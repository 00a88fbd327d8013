/*
 * Counts pause requests per history key in a private SharedPreferences file, stored as one JSON
 * object string under counts. record is synchronized, so calls on the same instance do not
 * interleave their read-modify-write.
 */
package com.obvoro.client.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class LocalPauseHistory {
    private final SharedPreferences preferences;

    public LocalPauseHistory(Context context) {
        context.getClass();
        this.preferences = context.getSharedPreferences("obvoro_pause_history",
                Context.MODE_PRIVATE);
    }

    public final synchronized void record(String triggerSource, String idempotencyKey) {
        try {
            triggerSource.getClass();
            String key = PausePolicy.INSTANCE.historyKey(triggerSource, idempotencyKey);
            String raw;
            // A missing value starts from an empty object; malformed stored JSON throws and is
            // rethrown to the caller.
            JSONObject counts = new JSONObject((raw = preferences.getString("counts", "{}")) == null ? "{}" : raw);
            // At most 64 keys: adding a new key to a full map first drops whichever key the
            // iterator yields first. Keys already present never cause an eviction.
            if (!counts.has(key) && counts.length() >= 64) {
                counts.remove(counts.keys().next());
            }
            long nextValue = counts.optLong(key, 0L) + 1L;
            // Clamped at Integer.MAX_VALUE, so the count never goes past int range.
            counts.put(key, nextValue > Integer.MAX_VALUE ? (long) Integer.MAX_VALUE : nextValue);
            // commit writes synchronously and returns false on failure, which surfaces as an
            // IllegalStateException.
            if (!preferences.edit().putString("counts", counts.toString()).commit()) {
                throw new IllegalStateException("pause_history_save_failed");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
