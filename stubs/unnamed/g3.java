// Stand-in for androidx.core's ContextCompat/ServiceCompat helpers (outside code), as the app's
// decompiled code names them: a permission check and the API 29 / API 34 foreground starts of the
// tunnel's one foreground notification.
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.Context;

import com.obvoro.client.tunnel.TunnelNotificationController;

public final class g3 {
    private g3() {
    }

    public static int b(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void o(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(TunnelNotificationController.NOTIFICATION_ID, notification, foregroundServiceType);
    }

    public static void p(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(TunnelNotificationController.NOTIFICATION_ID, notification, foregroundServiceType);
    }
}
