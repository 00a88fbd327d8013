/*
 * Republishes launcher shortcuts when the device locale changes, so the labels follow the new
 * language, and after the app is updated; every other action is ignored.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.internal.Intrinsics;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


public final class ObvoroShortcutRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.LOCALE_CHANGED") &&
                !Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }

        ObvoroLauncherShortcuts.INSTANCE.publish(context);
    }
}
