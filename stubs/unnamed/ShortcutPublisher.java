// Stand-in for androidx.core's ShortcutManagerCompat (outside code): publishes the app's dynamic
// shortcuts through the platform ShortcutManager, replacing the earlier ones.
package unnamed;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutPublisher {
    private ShortcutPublisher() {
    }

    public static boolean publish(Context context, List<?> shortcuts) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) {
            return false;
        }
        List<ShortcutInfo> infos = new ArrayList<>(shortcuts.size());
        for (Object shortcut : shortcuts) {
            infos.add(((ShortcutInfoBuilder) shortcut).toShortcutInfo());
        }
        return manager.setDynamicShortcuts(infos);
    }
}
