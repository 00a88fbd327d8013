/*
 * Reads a small JSON authority file in the app's files directory and uses its binding value to
 * gate reconnect data. currentBinding rereads and validates the file on every call. allows checks
 * that a JSON string's native_session_binding equals that binding. bindRefresh copies the binding
 * from a matching session into a refresh document of the expected schema, and observe watches the
 * directory for changes.
 */
package com.obvoro.client.tunnel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;

import org.json.JSONObject;

import kotlin.text.Charsets;
import kotlin.io.FilesKt;

public final class NativeReconnectAuthority {
    public static final String BINDING_KEY = "native_session_binding";
    public static final String FILE_NAME = "obvoro-reconnect-authority.json";
    private final File authorityFile;

    public NativeReconnectAuthority(Context context) {
        context.getClass();
        File file = new File(context.getFilesDir(), FILE_NAME);
        this.authorityFile = file;
    }

    private final String currentBinding() {
        String result;
        try {
            // A missing file, a directory, or a file over 4096 bytes counts as no session, and
            // nothing is read.
            if (!this.authorityFile.isFile() || this.authorityFile.length() > 4096L) {
                return null;
            }

            JSONObject object = new JSONObject(FilesKt.readText(this.authorityFile, Charsets.UTF_8));
            Object sessionValue = object.opt("session_id");
            String binding = null;
            String sessionId;
            if (sessionValue instanceof String) {
                sessionId = (String) sessionValue;
            } else {
                sessionId = null;
            }

            Object bindingValue = object.opt("binding");
            if (bindingValue instanceof String) {
                binding = (String) bindingValue;
            }

            // Both fields must be non-blank strings, and the binding must be at most 128
            // characters; session_id is checked but not returned.
            if (sessionId == null || StringsKt.isBlank(sessionId) || binding == null || StringsKt.isBlank(binding) || binding.length() > 128) {
                return null;
            }

            result = binding;
        } catch (Exception error) {
            // Unreadable or malformed JSON also means no session.
            return null;
        }

        return result;
    }

    public final boolean allows(String s) {

        boolean result;
        try {
            String expected = currentBinding();
            if (expected != null && s != null) {
                JSONObject refresh = new JSONObject(s);
                // optString gives an empty string when the key is absent, and that can never equal
                // the non-blank expected binding.
                if (Intrinsics.areEqual(refresh.optString(BINDING_KEY), expected)) {
                    return true;
                }
            }
            result = false;
        } catch (Exception error) {
            result = false;
        }

        return result;
    }

    public final String bindRefresh(String sessionJson, String refresh) {
        sessionJson.getClass();
        refresh.getClass();

        String result;
        try {
            if (!allows(sessionJson)) {
                return null;
            }

            // The key is known to be present here, because allows has just matched it against the
            // file.
            String binding = new JSONObject(sessionJson).getString(BINDING_KEY);
            JSONObject object = new JSONObject(refresh);
            if (!Intrinsics.areEqual(object.optString("schema"), "obvoro.host-runtime-handoff.v1")) {
                return null;
            }

            // Any binding already in refresh is overwritten. The final allows rereads the file, so
            // a binding that changed since the first check yields null.
            String serialized = object.put(BINDING_KEY, binding).toString();
            result = allows(serialized) ? serialized : null;
        } catch (Exception error) {
            result = null;
        }

        return result;
    }

    public final boolean hasSession() {
        boolean hasBinding;
        if (this.currentBinding() != null) {
            hasBinding = true;
        } else {
            hasBinding = false;
        }

        return hasBinding;
    }

    public final FileObserver observe(Function0 onChanged) {
        onChanged.getClass();

        // Watches the parent directory rather than the file itself; the observer keeps running
        // until the caller stops it.
        File parentFile = this.authorityFile.getParentFile();
        parentFile.getClass();
        String path = parentFile.getAbsolutePath();
        FileObserver result = new ReconnectAuthorityFileObserver(onChanged, path);
        result.startWatching();

        return result;
    }
}
