// Stand-in for androidx.core's ShortcutManagerCompat (outside code): publishes the app's dynamic
// shortcuts through the platform ShortcutManager, replacing the earlier ones.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutManagerCompat {
    private ShortcutManagerCompat() {
    }

    public static boolean setDynamicShortcuts(Context context, List<ShortcutInfoCompat> shortcuts) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) {
            return false;
        }
        List<ShortcutInfo> infos = new ArrayList<>(shortcuts.size());
        for (ShortcutInfoCompat shortcut : shortcuts) {
            infos.add(shortcut.toShortcutInfo());
        }
        return manager.setDynamicShortcuts(infos);
    }
}
