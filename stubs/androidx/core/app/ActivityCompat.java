// Stand-in for androidx.core's ActivityCompat (outside code): hands on to the platform Activity.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Calls the Activity with no API check; androidx returns false below API 23.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
