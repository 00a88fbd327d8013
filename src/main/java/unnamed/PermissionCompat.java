package unnamed;

import android.content.Context;
import android.os.Process;

/** A permission check for this process, as androidx.core's ContextCompat.checkSelfPermission does it. */
public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
