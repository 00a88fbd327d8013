/*
 * Static helpers for an in-app APK update flow, plus a few platform wrappers. A pending relaunch
 * is kept in private SharedPreferences as a flag, a version and a timestamp. checkPendingRelaunch
 * reads these, purges cached APKs and either clears stale state or restarts the launch activity.
 * onInstallStatus maps an installer status onto the live UpdateController's state, while
 * showUpdateNotification posts a completion notice only when no controller exists. The rest
 * converts bitmaps to NV21, moves files atomically where possible, caches the instant-app check
 * and forwards single Notification.Builder or receiver calls.
 */
package unnamed;

import kotlin.text.StringsKt;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public abstract class InstallPrefs {
    /**
     * The three keys are removed together by clearPendingRelaunch; a missing timestamp reads as 0,
     * which checkPendingRelaunch treats as stale.
     */
    private static final String KEY_PENDING_RELAUNCH = "pending_relaunch";
    private static final String KEY_PENDING_RELAUNCH_AT_MS = "pending_relaunch_at_ms";
    private static final String KEY_PENDING_RELAUNCH_VERSION = "pending_relaunch_version";
    private static final String PREFS_NAME = "obvoro_apk_updater";

    /**
     * Posts a notification telling the user that the update has been installed.
     * Nothing is shown while an {@link UpdateController} instance exists.
     * Best-effort — silent on any failure.
     */
    public static void showUpdateNotification(Context context, Intent intent, String version) {
        UpdateController updateController = UpdateController.instance;
        if (updateController != null) {
            return;
        }
        try {
            // getSystemService can return null, in which case nothing is posted.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            String CHANNEL_ID = "obvoro_app_updates";

            int NOTIFICATION_ID = 41029;

            // Channels exist only from API 26; creating one with an existing ID does not duplicate
            // it, it only updates its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(CHANNEL_ID, "App Updates", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Notifications when Tidewell finishes installing an update");
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // The request code matches the notification ID; FLAG_UPDATE_CURRENT lets a later call
            // with an equal intent replace the existing PendingIntent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // A null or blank version such as "  " keeps the generic title; a version "2.3" yields
            // a title ending in "v2.3".
            boolean noVersion = version == null;
            if (!noVersion && StringsKt.isBlank(version)) {
                noVersion = true;
            }

            String title = "Tidewell update complete";
            if (!noVersion) {
                title = "Tidewell updated to v".concat(version);
            }

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            int smallIcon = context.getApplicationInfo().icon;

            // An icon value of 0 means the app has no icon resource, and a notification without a
            // valid small icon cannot be posted, so a platform icon is used instead.
            if (smallIcon == 0) {
                smallIcon = android.R.drawable.stat_sys_download_done;
            }

            // Both tapping and the full-screen intent open the same PendingIntent; auto-cancel
            // dismisses the notice on tap.
            Notification notification = builder.setSmallIcon(smallIcon).setContentTitle(title).setContentText("Tap to open Tidewell").setContentIntent(pendingIntent).setFullScreenIntent(pendingIntent, true).setAutoCancel(true).build();

            // Reusing the same ID replaces any earlier update notice instead of stacking another.
            notificationManager.notify(NOTIFICATION_ID, notification);

        } catch (Throwable th) {
            // best-effort
        }
    }

    /** Removes downloaded and partially downloaded APKs from the update cache directory. */
    public static void deleteStaleUpdateFiles(Context context) {
        try {
            File updatesDir = new File(context.getCacheDir(), "updates");

            // listFiles returns null when the directory is missing or unreadable, so the loop is
            // skipped; only direct children are examined.
            File[] files = updatesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        // Both finished (.apk) and partial (.apk.part) downloads go; other files
                        // and subdirectories stay, and a false return from delete is ignored.
                        if (name.endsWith(".apk") || file.getName().endsWith(".apk.part")) {
                            try {
                                file.delete();
                            } catch (Throwable th) {
                                // best-effort
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // best-effort cleanup
        }
    }

    public static void clearPendingRelaunch(Context context) {
        try {
            // commit writes synchronously before returning, so the removal is on disk by the time
            // the caller continues.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PENDING_RELAUNCH).remove(KEY_PENDING_RELAUNCH_VERSION).remove(KEY_PENDING_RELAUNCH_AT_MS).commit();
        } catch (Throwable th) {
            // ignore failure to remove pending relaunch state
        }
    }

    /** Relaunches the app when a relaunch was recorded less than 15 minutes ago. */
    public static boolean checkPendingRelaunch(Context context, boolean clearFirst) {
        // All three values are read before the optional clear, so the decision below uses what was
        // stored before this call even when clearFirst is true.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean pendingRelaunch = sharedPreferences.getBoolean(KEY_PENDING_RELAUNCH, false);
        String version = sharedPreferences.getString(KEY_PENDING_RELAUNCH_VERSION, null);
        long recordedAtMs = sharedPreferences.getLong(KEY_PENDING_RELAUNCH_AT_MS, 0L);
        if (clearFirst) {
            clearPendingRelaunch(context);
        }

        // Cleanup runs on every call, whether or not a relaunch is pending.
        deleteStaleUpdateFiles(context);

        if (!pendingRelaunch) {
            return false;
        }
        // Example: recorded 10 minutes ago gives 600000, which is within 900000, so the flow
        // continues; 20 minutes gives 1200000 and the state is cleared; a missing timestamp of 0
        // is also cleared.
        long elapsedMs = System.currentTimeMillis() - recordedAtMs;
        if (recordedAtMs <= 0 || elapsedMs > 900000) {
            clearPendingRelaunch(context);
            return false;
        }

        UpdateController updateController = UpdateController.instance;
        // With a controller present the state is cleared and true returned without starting any
        // activity.
        if (updateController != null) {
            clearPendingRelaunch(context);
            return true;
        }

        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Returns false here without clearing the stored state, unless clearFirst already did.
        if (launchIntentForPackage == null) {
            return false;
        }

        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP brings an existing launch activity to the front rather than stacking a copy.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        launchIntentForPackage.addFlags(flags);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        // Posted before startActivity, so UpdateNotificationTask is queued for 600 ms later on the
        // main thread even if the start below throws.
        new Handler(Looper.getMainLooper()).postDelayed(new UpdateNotificationTask(applicationContext, launchIntentForPackage, version), 600L);
        try {
            context.startActivity(launchIntentForPackage);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /** Converts a bitmap-backed image to an NV21 buffer: the Y plane followed by interleaved V/U samples. */
    public static ByteBuffer convertImageToYuvBuffer(InputFrame inputFrame) {
        try {
            int imageFormat = inputFrame.format;
            // Only a format of -1 reaches the bitmap path below; every other value ends in an
            // exception, with ImageException code 13 for values not listed.
            if (imageFormat != -1) {
                if (imageFormat == 17) {
                    java.util.Objects.requireNonNull(null);
                    throw null;
                }
                if (imageFormat == 35) {
                    java.util.Objects.requireNonNull(null);
                    throw null;
                }
                if (imageFormat != 842094169) {
                    throw new ImageException("Unsupported image format", 13);
                }
                java.util.Objects.requireNonNull(null);
                throw null;
            }
            Bitmap bitmap = inputFrame.bitmap;
            java.util.Objects.requireNonNull(bitmap);
            Bitmap bitmapConvertForProcessing;
            // HARDWARE bitmaps cannot be read with getPixels, so they are copied to ARGB_8888
            // first, keeping the mutability flag.
            if (Build.VERSION.SDK_INT >= 26 && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                bitmapConvertForProcessing = bitmap.copy(Bitmap.Config.ARGB_8888, bitmap.isMutable());
            } else {
                bitmapConvertForProcessing = bitmap;
            }
            int width = bitmapConvertForProcessing.getWidth();
            int height = bitmapConvertForProcessing.getHeight();
            int[] iArr = new int[width * height];
            bitmapConvertForProcessing.getPixels(iArr, 0, width, 0, 0, width, height);
            // One V/U pair is stored per 2x2 block, rounding odd sizes up: 4x2 gives 8 + 1*2*2 =
            // 12 bytes, and 3x3 gives 9 + 2*2*2 = 17.
            int iCeil = (int) Math.ceil(height / 2.0d);
            int iCeil2 = (int) Math.ceil(width / 2.0d);
            ByteBuffer byteBufferAllocateDirect = ByteBuffer.allocateDirect((width * height) + (iCeil2 * iCeil * 2));
            int yIndex = 0;
            // The interleaved chroma plane starts right after the width*height luma bytes.
            int uvIndex = width * height;
            int pixelIndex = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = iArr[pixelIndex];
                    // Pixels are packed ARGB; the alpha byte is ignored.
                    int red = (pixel >> 16) & 255;
                    int green = (pixel >> 8) & 255;
                    int blue = pixel & 255;
                    // Fixed-point luma with weights scaled by 256 and an offset of 16; white
                    // (255,255,255) gives ((220*255 + 128) >> 8) + 16 = 235.
                    byteBufferAllocateDirect.put(yIndex, (byte) Math.min(255, (((blue * 25) + (green * 129) + (red * 66) + 128) >> 8) + 16));
                    // Chroma is sampled once per even row and even pixel index, V first then U;
                    // white gives (0 + 128 >> 8) + 128 = 128 for both.
                    if (row % 2 == 0 && pixelIndex % 2 == 0) {
                        byteBufferAllocateDirect.put(uvIndex, (byte) Math.min(255, (((red * 112) - (green * 94) - (blue * 18) + 128) >> 8) + 128));
                        byteBufferAllocateDirect.put(uvIndex + 1, (byte) Math.min(255, (((red * -38) - (green * 74) + (blue * 112) + 128) >> 8) + 128));
                        uvIndex += 2;
                    }
                    pixelIndex++;
                    yIndex++;
                }
            }
            // Only absolute puts were used, so the position is still 0 and the buffer reads from
            // the start.
            return byteBufferAllocateDirect;
        } catch (Throwable th) {
            // rethrow passes the original throwable on unchanged, checked or not.
            throw rethrow(th);
        }
    }

    /**
     * Needs API 26, where channel IDs exist.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * Adaptive bitmap icons need API 26.
     */
    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    /**
     * Bit 4 of i selects the four-argument overload with ReceiverFlags.forContext(context);
     * otherwise the five-argument overload is used with no permission, the main-thread handler and
     * flags 0.
     */
    public static android.content.Intent registerReceiverCompat(Context context, android.content.BroadcastReceiver broadcastReceiver, android.content.IntentFilter intentFilter, int i) {
        if ((i & 4) != 0) {
            return context.registerReceiver(broadcastReceiver, intentFilter, ReceiverFlags.forContext(context), null);
        }
        return context.registerReceiver(broadcastReceiver, intentFilter, null, null, 0);
    }

    /**
     * Forwards i unchanged as the flags argument, with no permission and callbacks on the main
     * thread.
     */
    public static android.content.Intent registerReceiverUnexported(Context context, android.content.BroadcastReceiver broadcastReceiver, android.content.IntentFilter intentFilter, int i) {
        return context.registerReceiver(broadcastReceiver, intentFilter, (String) null, (Handler) null, i);
    }

    /**
     * appContext and cachedInstantAppFlag together form the cache that isInstantApp2 reads and
     * writes under the class lock.
     */
    public static Context appContext;
    public static Boolean cachedInstantAppFlag;

    public static synchronized boolean isInstantApp2(Context context) {

        Context applicationContext = context.getApplicationContext();
        // The cached flag is reused only for the identical application context instance; any other
        // context forces a recompute.
        if (appContext != null && cachedInstantAppFlag != null && appContext == applicationContext) {
            return cachedInstantAppFlag;
        }

        cachedInstantAppFlag = null;

        // From API 26 the PackageManager answers directly; earlier, whether the given context's
        // class loader can load the runtime class decides.
        if (ApiLevels.isAtLeastO()) {
            cachedInstantAppFlag = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantAppFlag = true;
            } catch (ClassNotFoundException e) {
                cachedInstantAppFlag = false;
            }
        }

        // Stored after the flag is set, so the next call with the same application context hits
        // the cache.
        appContext = applicationContext;
        return cachedInstantAppFlag;
    }

    public static void moveFile(File file, File file2) throws IOException {
        Path path = file.toPath();
        Path path2 = file2.toPath();
        try {
            Files.move(path, path2, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            try {
                Files.move(path, path2, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e2) {
                kotlin.ExceptionsKt.addSuppressed(e2, e);
                throw e2;
            }
        } catch (FileAlreadyExistsException e3) {
            try {
                Files.move(path, path2, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e4) {
                kotlin.ExceptionsKt.addSuppressed(e4, e3);
                throw e4;
            }
        }
    }

    /**
     * Does nothing when no UpdateController exists.
     */
    public static void onInstallStatus(int status, String message) {
        UpdateController updateController = UpdateController.instance;
        if (updateController != null) {
            Object versionValue = updateController.state.get("version");
            String sha256 = null;
            // A missing or non-String version or sha256 becomes "", so the state builders never
            // receive null for them.
            String version = versionValue instanceof String ? (String) versionValue : null;
            if (version == null) {
                version = "";
            }
            Object sha256Value = updateController.state.get("sha256");
            if (sha256Value instanceof String) {
                sha256 = (String) sha256Value;
            }
            if (sha256 == null) {
                sha256 = "";
            }
            // Status 0 marks success at progress 100 and status 3 returns to ready_to_install with
            // the stored apkPath; any other status fails, e.g. status 4 with no message gives
            // "Package installation failed (status=4).".
            if (status != 0) {
                if (status != 3) {
                    UpdateController.buildState(updateController, "failed", version, sha256, 0L, 0L, 0, null, MessageDescriptors.withInt(status, "package_installer_status_"), message == null ? "Package installation failed (status=" + status + ")." : message, 120);
                    return;
                }
                Object apkPath = updateController.state.get("apkPath");
                UpdateController.buildState(updateController, "ready_to_install", version, sha256, 0L, 0L, 100, apkPath instanceof String ? (String) apkPath : null, "install_aborted", message == null ? "Installation was cancelled by the user." : message, 24);
                return;
            }
            // Success passes null for the path, error code and message.
            UpdateController.buildState(updateController, "succeeded", version, sha256, 0L, 0L, 100, null, null, null, 472);
        }
    }

    /**
     * Each wrapper below forwards one call to the builder unchanged.
     */
    public static void setAllowDataType(RemoteInput.Builder builder, String str) {
        builder.setAllowDataType(str, true);
    }

    public static void setBadgeIconNone(Notification.Builder builder) {
        builder.setBadgeIconType(0);
    }

    public static void setColorized(Notification.Builder builder, boolean z) {
        builder.setColorized(z);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder, int i) {
        builder.setGroupAlertBehavior(i);
    }

    public static void clearSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void setShortcutId(Notification.Builder builder, String str) {
        builder.setShortcutId(str);
    }

    public static void setTimeoutAfter(Notification.Builder builder, long j) {
        builder.setTimeoutAfter(j);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // T is erased, so the cast performs no check and th is thrown as-is; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) th;
    }
}
