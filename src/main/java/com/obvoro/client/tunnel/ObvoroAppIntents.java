/*
 * Signs and checks the app's own intents with a per-install random stamp, so that connect,
 * disconnect, quick-connect and routing-mode requests are acted on only when they carry that
 * stamp. Stamp methods put a request extra plus the stamp on an intent. Consume methods compare
 * the incoming stamp with the local one, remove the request extra so it is handled once, and
 * return the request only on a match. The stamp lives in a private file guarded by a cross-process
 * file lock and is mirrored into shared preferences, with an in-memory value as the last resort.
 * initialize should run before the context-free overloads so that they reach the same stored
 * stamp.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Iterator;

import kotlin.text.Charsets;
import unnamed.FailureHandler;
import kotlin.io.FilesKt;
import kotlin.text.CharsKt;

public final class ObvoroAppIntents {
    public static final String CAPABILITY_FILE_NAME = "obvoro-app-intent-capability.token";
    public static final String EXTRA_OPEN_CONNECT = "obvoro.intent.OPEN_CONNECT";
    public static final String EXTRA_ROUTING_MODE = "obvoro.intent.ROUTING_MODE";
    private static final String EXTRA_AUTH_STAMP = "obvoro.intent.AUTH_STAMP";
    private static final String EXTRA_CONNECTION_ACTION = "obvoro.intent.CONNECTION_ACTION";
    private static final String KEY_AUTH_STAMP = "auth_stamp";
    private static final String PREFERENCES_NAME = "obvoro_app_intent_capability";
    /**
     * Set by initialize and read by authStamp; shared by every caller of this singleton.
     */
    private static Context configuredContext;
    private static SharedPreferences configuredPreferences;
    /**
     * In-memory stamp used only when no preferences are configured or committing a new stamp
     * fails; it lasts as long as the process, so another process creates a different one.
     */
    private static String fallbackAuthStamp;

    public static final ObvoroAppIntents INSTANCE = new ObvoroAppIntents();

    private ObvoroAppIntents() {
    }

    /**
     * Converts byte to two-character hexadecimal string.
     * @param value Byte value to convert
     * @return Two-character hex string
     */
    public static CharSequence hexByte(byte value) {
        // Rejects unsupported radices; 16 always passes.
        CharsKt.checkRadix(16);
        // Masking gives the unsigned value, e.g. byte -1 becomes 255 and prints as ff rather than
        // -1.
        String hex = Integer.toString(value & 0xFF, 16);
        CharSequence padded;
        // One-digit results are left-padded, e.g. byte 10 gives a, which becomes 0a; two-digit
        // results are used unchanged.
        if (2 <= hex.length()) {
            padded = hex.subSequence(0, hex.length());
        } else {
            StringBuilder builder = new StringBuilder(2);
            for (int i = hex.length(); i < 2; i++) {
                builder.append('0');
            }
            builder.append((CharSequence) hex);
            padded = builder;
        }
        return padded.toString();
    }

    /**
     * Lookup order is the cross-process file, then the preferences entry, then a new stamp
     * committed to preferences, then the in-memory fallback. This method and initialize share the
     * singleton's lock, so threads in one process never create stamps concurrently.
     */
    private final synchronized String authStamp(Context context) {
        if (context != null) {
            // Refreshes the configured context and preferences, so a caller-supplied context takes
            // precedence over an earlier one.
            INSTANCE.initialize(context);
        }
        SharedPreferences preferences = configuredPreferences;
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        if (applicationContext == null) {
            applicationContext = context != null ? context : configuredContext;
        }
        if (preferences != null) {
            if (applicationContext != null) {
                // A null result means the file path failed in some way, and the preferences copy
                // is used instead.
                String fileAuthStamp = INSTANCE.readOrCreateFileAuthStamp(applicationContext, preferences);
                if (fileAuthStamp != null) {
                    return fileAuthStamp;
                }
            }
            String current = preferences.getString(KEY_AUTH_STAMP, null);
            if (current != null && !StringsKt.isBlank(current)) {
                return current;
            }
            String generated = INSTANCE.createAuthStamp();
            // Only a stamp that was persisted is returned here; if the commit fails, control falls
            // through to the in-memory fallback.
            if (preferences.edit().putString(KEY_AUTH_STAMP, generated).commit()) {
                String storedAuthStamp = preferences.getString(KEY_AUTH_STAMP, generated);
                return storedAuthStamp != null ? storedAuthStamp : generated;
            }
        }
        String fallback = fallbackAuthStamp;
        if (fallback == null) {
            fallback = INSTANCE.createAuthStamp();
            fallbackAuthStamp = fallback;
        }
        return fallback;
    }

    /**
     * Builds a stamp from 32 bytes of SecureRandom output, joined with no separator, prefix or
     * postfix and no length limit (-1), with each byte rendered by the supplied transform.
     */
    private final String createAuthStamp() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return ArraysKt.joinToString(
                bytes, "", "", "", -1, "...", (Function1) new FailureHandler(0)
        );
    }

    /**
     * The intent's stamp must equal the local one exactly; a missing extra (null) never matches,
     * because authStamp returns a non-null value on every path.
     */
    private final boolean hasValidAuthStamp(Context context, Intent intent) {
        return Intrinsics.areEqual(
                intent.getStringExtra(EXTRA_AUTH_STAMP),
                INSTANCE.authStamp(context)
        );
    }

    /**
     * Returns the stamp kept in the app's files directory, creates it when it is absent, or
     * returns null on any failure. The file takes precedence: preferences are updated to match it,
     * and the preferences value, or a new stamp, is written to the file only when the file has no
     * usable stamp.
     */
    private final String readOrCreateFileAuthStamp(Context context, SharedPreferences preferences) {
        Object result;
        try {
            // The no-backup directory is preferred over the regular files directory; with neither,
            // no file stamp is used.
            File filesDir = context.getNoBackupFilesDir();
            if (filesDir == null) {
                filesDir = context.getFilesDir();
                if (filesDir == null) {
                    return null;
                }
            }

            filesDir.mkdirs();
            File lockPath = new File(filesDir, CAPABILITY_FILE_NAME + ".lock");
            File stampFile = new File(filesDir, CAPABILITY_FILE_NAME);
            // A separate lock file is opened read-write so that its channel can take an exclusive
            // lock; the stamp file itself is never locked.
            RandomAccessFile lockFile = new RandomAccessFile(lockPath, "rw");
            try {
                // Serializes access to the stamp file across processes.
                FileLock lock = lockFile.getChannel().lock();
                try {
                    String stamp = null;
                    if (stampFile.isFile()) {
                        long length = stampFile.length();
                        // Only files of 1 to 256 bytes are read; an empty or larger file counts as
                        // missing and is overwritten below.
                        if (1L <= length && length < 257L) {
                            stamp = StringsKt.trim(FilesKt.readText(stampFile, Charsets.UTF_8)).toString();
                            if (StringsKt.isBlank(stamp)) {
                                stamp = null;
                            }
                        }
                    }

                    if (stamp != null) {
                        // Keeps preferences in step with the file, so the preferences fallback
                        // returns the same stamp.
                        if (!Intrinsics.areEqual(preferences.getString(KEY_AUTH_STAMP, null), stamp)) {
                            preferences.edit().putString(KEY_AUTH_STAMP, stamp).commit();
                        }
                    } else {
                        // Reusing an existing preferences stamp keeps intents that were stamped
                        // before the file existed valid.
                        stamp = preferences.getString(KEY_AUTH_STAMP, null);
                        if (stamp == null || StringsKt.isBlank(stamp)) {
                            stamp = INSTANCE.createAuthStamp();
                        }

                        // Write to a temporary file first so the stamp file is replaced in one step.
                        File tempFile = new File(filesDir, CAPABILITY_FILE_NAME + ".tmp");
                        Charset charset = Charsets.UTF_8;
                        FilesKt.writeText(tempFile, stamp, charset);
                        // If the rename fails, the stamp is written straight to the target file
                        // and the temporary file is removed.
                        if (!tempFile.renameTo(stampFile)) {
                            FilesKt.writeText(stampFile, stamp, charset);
                            tempFile.delete();
                        }

                        preferences.edit().putString(KEY_AUTH_STAMP, stamp).commit();
                    }
                    result = stamp;
                } catch (Throwable failure) {
                    // On failure the lock is released, with any close error added to the original
                    // as suppressed, and the failure is rethrown to the outer handlers.
                    AutoCloseableKt.closeFinally(lock, failure);
                    throw failure;
                }
                AutoCloseableKt.closeFinally(lock, null);
            } catch (Throwable failure) {
                // Closes the lock file on the failure path before rethrowing.
                AutoCloseableKt.closeFinally(lockFile, failure);
                throw failure;
            }
            // On success the lock is released before the lock file is closed.
            lockFile.close();
        } catch (Throwable failure) {
            // Every failure, including lock and I/O errors, is captured here and turned into a
            // null return.
            result = new kotlin.Result.Failure(failure);
        }

        return !(result instanceof kotlin.Result.Failure) ? (String) result : null;
    }

    /**
     * Returns the stamped action only when the stamp matches and the extra names an existing
     * action. A null intent, a missing extra, an unknown name or a bad stamp each give null.
     */
    public final ObvoroConnectionAction consumeConnectionAction(Context context, Intent intent) {
        if (intent == null) return null;

        String actionValue = intent.getStringExtra(EXTRA_CONNECTION_ACTION);
        boolean validAuth = INSTANCE.hasValidAuthStamp(context, intent);
        // The action extra is removed whatever the outcome, so the same intent cannot trigger an
        // action twice; the stamp extra stays on the intent.
        intent.removeExtra(EXTRA_CONNECTION_ACTION);
        Iterator iterator = ObvoroConnectionAction.getEntries().iterator();
        while (iterator.hasNext()) {
            ObvoroConnectionAction action = (ObvoroConnectionAction) iterator.next();
            if (validAuth && Intrinsics.areEqual(action.name(), actionValue)) {
                return action;
            }
        }
        return null;
    }

    public final boolean consumeQuickConnectStamp(Context context, Intent intent) {
        if (intent == null) return false;
        // Without the extra nothing is consumed, and false is returned.
        if (!intent.hasExtra(EXTRA_OPEN_CONNECT)) return false;
        boolean flag = intent.getBooleanExtra(EXTRA_OPEN_CONNECT, false);
        boolean validAuth = hasValidAuthStamp(context, intent);
        // The extra is removed even when the stamp check fails, so a later call on the same intent
        // returns false.
        intent.removeExtra(EXTRA_OPEN_CONNECT);
        return validAuth && flag;
    }

    public final String consumeRoutingModeStamp(Context context, Intent intent) {
        if (intent == null) return null;
        String value = intent.getStringExtra(EXTRA_ROUTING_MODE);
        // A blank value returns early and leaves the extra in place.
        if (value == null || StringsKt.isBlank(value)) return null;
        boolean validAuth = hasValidAuthStamp(context, intent);
        intent.removeExtra(EXTRA_ROUTING_MODE);
        if (value != null && validAuth && !StringsKt.isBlank(value)) return value;
        return null;
    }

    /**
     * Prefers the application context, so no shorter-lived context is held in the static field;
     * the preferences are private to the app.
     */
    public final synchronized void initialize(Context context) {
        Context appCtx = context.getApplicationContext();
        if (appCtx == null) appCtx = context;
        configuredContext = appCtx;
        configuredPreferences = appCtx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public final Intent quickConnectLaunchIntent(Context context) {
        // Falls back to a package-only intent when the package has no launch activity.
        Intent result = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (result == null) result = new Intent().setPackage(context.getPackageName());
        // NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses an instance
        // already on top instead of stacking a new one.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stampQuickConnect(context, result);
        return result;
    }

    public final void stampConnectionAction(Context context, Intent intent, ObvoroConnectionAction action) {
        // Stores the enum name, which is what consumeConnectionAction compares against.
        intent.putExtra(EXTRA_CONNECTION_ACTION, action.name());
        intent.putExtra(EXTRA_AUTH_STAMP, authStamp(context));
    }

    public final void stampQuickConnect(Context context, Intent intent) {
        intent.putExtra(EXTRA_OPEN_CONNECT, true);
        intent.putExtra(EXTRA_AUTH_STAMP, authStamp(context));
    }

    public final void stampRoutingMode(Context context, Intent intent, String mode) {
        intent.putExtra(EXTRA_ROUTING_MODE, mode);
        intent.putExtra(EXTRA_AUTH_STAMP, authStamp(context));
    }

    /**
     * The context-free overloads use the context and preferences from an earlier initialize;
     * without one, they fall back to the process-local stamp.
     */
    public final void stampQuickConnect(Intent intent) {
        stampQuickConnect(null, intent);
    }

    public final void stampRoutingMode(Intent intent, String mode) {
        stampRoutingMode(null, intent, mode);
    }

    public final boolean consumeQuickConnectStamp(Intent intent) {
        return consumeQuickConnectStamp(null, intent);
    }

    public final String consumeRoutingModeStamp(Intent intent) {
        return consumeRoutingModeStamp(null, intent);
    }
}
