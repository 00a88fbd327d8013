/*
 * Redraws the app's widgets through ObvoroWidgetUpdates when it receives its own refresh action, a
 * boot-completed broadcast or a package-replaced broadcast. request sends that refresh action as
 * an explicit broadcast to this receiver. observeSession starts a FileObserver built by
 * NativeReconnectAuthority and returns a Closeable that stops it.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import java.io.Closeable;
import java.util.Objects;
import java.util.Set;

import unnamed.ContextTask;

public final class ObvoroWidgetRefreshReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);
    private static final String ACTION_REFRESH = "com.obvoro.client.widget.REFRESH";

    public static void request(Context context) {
        Companion.request(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, including a null one, is ignored.
        Set<String> setC = SetsKt.setOf(ACTION_REFRESH, "android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED");
        if (CollectionsKt.contains(setC, intent.getAction())) {
            ObvoroWidgetUpdates.INSTANCE.redraw(context);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final void request(Context context) {
            // The action string is written out here and must stay equal to ACTION_REFRESH, or
            // onReceive will ignore the broadcast.
            context.sendBroadcast(new Intent(context, (Class<?>) ObvoroWidgetRefreshReceiver.class).setAction("com.obvoro.client.widget.REFRESH"));
        }

        /**
         * Throws if the application context is null. The caller owns the returned Closeable, and
         * closing it calls stopWatching on the observer.
         */
        public final Closeable observeSession(Context context) {
            Context applicationContext = context.getApplicationContext();
            FileObserver fileObserver = new NativeReconnectAuthority(Objects.requireNonNull(applicationContext)).observe(new ContextTask(applicationContext, 1));
            return fileObserver::stopWatching;
        }

        public static Unit onSessionChanged(Context context) {
            Companion.request(context);
            return Unit.INSTANCE;
        }
    }
}
