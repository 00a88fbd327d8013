// Stand-in for androidx.core's ShortcutInfoCompat (outside code), as the decompiled code names its
// fields: one launcher shortcut.
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

public final class ShortcutInfoBuilder {
    public Context context;
    public String id;
    public ComponentName activity;
    public int rank;
    public CharSequence label;
    public CharSequence longLabel;
    public IconCompat icon;
    public Intent[] intents;

    public ShortcutInfo toShortcutInfo() {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id)
                .setActivity(activity)
                .setRank(rank)
                .setShortLabel(label)
                .setIntents(intents);
        if (longLabel != null) {
            builder.setLongLabel(longLabel);
        }
        if (icon != null) {
            builder.setIcon(icon.toIcon());
        }
        return builder.build();
    }
}
