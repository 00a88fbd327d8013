// Stand-in for androidx.core's ShortcutInfoCompat (outside code): one launcher shortcut, made by
// its Builder.
package androidx.core.content.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

public final class ShortcutInfoCompat {
    private Context context;
    private String id;
    private ComponentName activity;
    private int rank;
    private CharSequence label;
    private CharSequence longLabel;
    private IconCompat icon;
    private Intent[] intents;

    private ShortcutInfoCompat() {
    }

    public ShortcutInfo toShortcutInfo() {
        // setActivity runs even when no activity was set, and the platform builder rejects null;
        // androidx sets the activity only when one is present.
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

    public static class Builder {
        private final ShortcutInfoCompat info = new ShortcutInfoCompat();

        public Builder(Context context, String id) {
            info.context = context;
            info.id = id;
        }

        public Builder setActivity(ComponentName activity) {
            info.activity = activity;
            return this;
        }

        public Builder setRank(int rank) {
            info.rank = rank;
            return this;
        }

        public Builder setShortLabel(CharSequence label) {
            info.label = label;
            return this;
        }

        public Builder setLongLabel(CharSequence longLabel) {
            info.longLabel = longLabel;
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            info.icon = icon;
            return this;
        }

        public Builder setIntent(Intent intent) {
            info.intents = new Intent[]{intent};
            return this;
        }

        /** Throws IllegalArgumentException for a shortcut without a label or an intent. */
        public ShortcutInfoCompat build() {
            if (TextUtils.isEmpty(info.label)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }
            if (info.intents == null || info.intents.length == 0) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }
            return info;
        }
    }
}
