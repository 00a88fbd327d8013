package com.obvoro.client.tunnel;

import android.os.FileObserver;

import unnamed.PropertyGetter;

public final class NativeReconnectAuthority$observe$1 extends FileObserver {
    final PropertyGetter $onChanged;

    public NativeReconnectAuthority$observe$1(PropertyGetter $onChanged, String path) {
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
