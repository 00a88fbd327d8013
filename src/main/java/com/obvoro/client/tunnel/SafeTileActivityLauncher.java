package com.obvoro.client.tunnel;

import android.content.ActivityNotFoundException;

import unnamed.BinaryCallback;
import unnamed.UnaryCallback;

public final class SafeTileActivityLauncher {
    public static final SafeTileActivityLauncher INSTANCE = new SafeTileActivityLauncher();

    private SafeTileActivityLauncher() {}

    public final <T> void launch(
            T intent, UnaryCallback usePlatformType, UnaryCallback startActivityFallback, BinaryCallback logger) {
        try {
            usePlatformType.invoke(intent);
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
