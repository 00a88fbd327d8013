/*
 * Starts an activity from a tile by trying the collapsing start first and a plain start second,
 * logging instead of throwing when either is refused.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import android.content.ActivityNotFoundException;

public final class SafeTileActivityLauncher {
    public static final SafeTileActivityLauncher INSTANCE = new SafeTileActivityLauncher();

    private SafeTileActivityLauncher() {}

    public final <T> void launch(
            T intent, Function1 startActivityAndCollapse, Function1 startActivityFallback, Function2 logger) {
        try {
            startActivityAndCollapse.invoke(intent);
            return;
        } catch (SecurityException e) {
            logger.invoke("startActivityAndCollapse not permitted, falling back", e);
        } catch (ActivityNotFoundException e) {
            logger.invoke("startActivityAndCollapse no activity, falling back", e);
        }
        try {
            startActivityFallback.invoke(intent);
        } catch (SecurityException e) {
            logger.invoke("fallback startActivity not permitted", e);
        } catch (ActivityNotFoundException e) {
            logger.invoke("fallback startActivity no activity", e);
        }
    }
}
