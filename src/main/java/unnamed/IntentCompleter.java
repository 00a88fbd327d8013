/*
 * A static helper whose complete method only writes a debug log line with the intent's action. A
 * null action is logged as null.
 */
package unnamed;

import android.content.Intent;

/** Marks a broadcast intent's work as finished. */
public final class IntentCompleter {
    private IntentCompleter() {
    }

    public static void complete(Intent intent) {
        android.util.Log.d("IntentCompleter", "completed " + intent.getAction());
    }
}
