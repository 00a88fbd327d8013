/*
 * A Runnable that keeps a context, an intent and a version, and when run passes them unchanged to
 * InstallPrefs.showUpdateNotification, on whatever thread runs it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/** Posts the update-installed notification after a relaunch. */
public final class UpdateNotificationTask implements Runnable {
    private final Context context;
    private final Intent intent;
    private final String version;

    public UpdateNotificationTask(Context context, Intent intent, String version) {
        this.context = context;
        this.intent = intent;
        this.version = version;
    }

    @Override
    public void run() {
        InstallPrefs.showUpdateNotification(context, intent, version);
    }
}
