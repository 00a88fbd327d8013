package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

import android.os.FileObserver;

public final class NativeReconnectAuthority$observe$1 extends FileObserver {
    final Function0 $onChanged;

    public NativeReconnectAuthority$observe$1(Function0 $onChanged, String path) {
        // Watches the directory with a fixed event mask.
        super(path, 1672);
        this.$onChanged = $onChanged;
    }

    @Override
    public void onEvent(int event, String path) {
        // Only events for the authority file, or those with a null path, trigger the callback.
        // Other files in the directory are ignored.
        if (path == null || path.equals("obvoro-reconnect-authority.json")) {
            this.$onChanged.invoke();
        }
    }
}
