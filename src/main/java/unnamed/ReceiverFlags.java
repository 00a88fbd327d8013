/*
 * forContext appends a fixed suffix to the app's package name, so package a.b gives
 * a.b.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
 */
package unnamed;

import android.content.Context;

/** The permission that keeps a dynamic receiver to this app. */
public final class ReceiverFlags {
    private ReceiverFlags() {
    }

    public static String forContext(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
