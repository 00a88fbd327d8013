// The app's obfuscated copy of androidx.core's NotificationManagerCompat: it holds the platform
// NotificationManager as b.
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

public final class i90 {
    public final NotificationManager b;

    public i90(Context context) {
        this.b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
