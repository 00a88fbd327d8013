package com.obvoro.client.tunnel;

import android.os.Build;
import android.view.Window;

public final class AndroidTouchProtection {
    public static final AndroidTouchProtection INSTANCE = new AndroidTouchProtection();

    private AndroidTouchProtection() {
    }

    public final void apply(final Window window) {
        // Touches that arrive while another window covers this one are discarded.
        window.getDecorView().setFilterTouchesWhenObscured(true);
        // Overlay hiding is only available from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true);
        }
    }
}
