package com.obvoro.client.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.FileUtils;

public final class ObvoroShortcutRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only locale changes, which alter the localized labels, and app updates republish
        // shortcuts. Other actions are ignored.
        if (!FileUtils.areEqual(intent.getAction(), "android.intent.action.LOCALE_CHANGED") &&
                !FileUtils.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }

        ObvoroLauncherShortcuts.INSTANCE.publish(context);
    }
}
