// Stand-in for androidx.core's IconCompat (outside code): an icon from a package's resource.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Icon;

public final class IconCompat {
    public final String packageName;
    public final int resourceId;

    private IconCompat(String packageName, int resourceId) {
        this.packageName = packageName;
        this.resourceId = resourceId;
    }

    public static IconCompat createWithResource(Resources resources, String packageName, int resourceId) {
        // Ignores resources and checks nothing; androidx rejects a null package or a zero resource
        // id.
        return new IconCompat(packageName, resourceId);
    }

    public Icon toIcon() {
        return Icon.createWithResource(packageName, resourceId);
    }
}
