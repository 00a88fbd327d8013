/*
 * Publishes one dynamic launcher shortcut for each connection action. Each shortcut opens the
 * shortcut activity with a stamped action intent and is attached to the app's launcher activity.
 * Publishing replaces the whole dynamic set, so calling it again, e.g. after a locale change,
 * refreshes the labels without adding duplicates.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;


public final class ObvoroLauncherShortcuts {
    public static final ObvoroLauncherShortcuts INSTANCE = new ObvoroLauncherShortcuts();

    private ObvoroLauncherShortcuts() {
    }

    public final void publish(Context context) {
        // Dynamic shortcuts are available from API 25; older devices get none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        // Shortcuts are bound to the launcher activity's component; without one, nothing is
        // published.
        ComponentName componentName = launchIntent.getComponent();
        if (componentName == null) {
            return;
        }
        EnumEntries actions = ObvoroConnectionAction.getEntries();
        // The capacity is the number of entries, here 2.
        ArrayList<ShortcutInfoCompat> shortcuts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(actions, 10));
        Iterator actionIterator = actions.iterator();
        int index = 0;

        while (actionIterator.hasNext()) {
            Object next = actionIterator.next();
            int nextIndex = index + 1;
            // Guards the rank counter against int overflow.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            final ObvoroConnectionAction action = (ObvoroConnectionAction) next;
            Intent shortcutIntent = new Intent(context, ObvoroVpnShortcutActivity.class)
                    .setAction("android.intent.action.VIEW")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Stamping lets the shortcut's intent pass the check in consumeConnectionAction.
            ObvoroAppIntents.INSTANCE.stampConnectionAction(context, shortcutIntent, action);
            final boolean isConnect = action == ObvoroConnectionAction.connect;

            // The enum name doubles as the shortcut id, so each republish targets the same two
            // ids.
            final String id = action.name();
            final String label = context.getString(
                    isConnect ? R.string.shortcut_connect : R.string.shortcut_disconnect
            );
            final String longLabel = context.getString(
                    isConnect ? R.string.shortcut_connect_long : R.string.shortcut_disconnect_long
            );
            final IconCompat icon = IconCompat.createWithResource(context.getResources(), context.getPackageName(), R.drawable.ic_shortcut_obvoro);

            // Rank follows enum order: connect gets 0 and disconnect gets 1.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, id)
                    .setActivity(componentName)
                    .setRank(index)
                    .setShortLabel(label)
                    .setLongLabel(longLabel)
                    .setIcon(icon)
                    .setIntent(shortcutIntent)
                    .build();

            shortcuts.add(shortcut);
            index = nextIndex;
        }

        // Replaces every previously published dynamic shortcut with this list.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
    }
}
