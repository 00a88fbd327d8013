// The app's obfuscated androidx.core ContextCompat/ServiceCompat helpers, as its
// decompiled code names them: a permission check and the API 29 / API 34 foreground starts. Its one
// caller posts its notification under id 1 (TunnelNotificationController.NOTIFICATION_ID), which
// these starts use.
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.Context;

public final class g3 {
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    private g3() {
    }

    public static int b(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void o(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(FOREGROUND_NOTIFICATION_ID, notification, foregroundServiceType);
    }

    public static void p(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(FOREGROUND_NOTIFICATION_ID, notification, foregroundServiceType);
    }
}
