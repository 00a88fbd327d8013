/*
 * Watches a directory and calls back when the reconnect authority file in it changes. Events only
 * arrive after the owner calls startWatching. They are delivered on FileObserver's own thread, so
 * onChanged must be safe to call from there.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

import android.os.FileObserver;

public final class ReconnectAuthorityFileObserver extends FileObserver {
    /**
     * Called with no arguments for every event that passes the filter; it is not told which event
     * occurred.
     */
    final Function0 onChanged;

    public ReconnectAuthorityFileObserver(Function0 onChanged, String path) {
        // Watches the directory for files written, moved in or deleted, and for its own deletion.
        super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.DELETE | FileObserver.DELETE_SELF);
        this.onChanged = onChanged;
    }

    @Override
    public void onEvent(int event, String path) {
        // Only events for the authority file, or those with a null path, trigger the callback.
        // Other files in the directory are ignored.
        if (path == null || path.equals(NativeReconnectAuthority.FILE_NAME)) {
            this.onChanged.invoke();
        }
    }
}
