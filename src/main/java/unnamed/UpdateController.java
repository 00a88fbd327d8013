/*
 * Stages and installs an update APK of this same app, with results reported back over a Flutter
 * MethodChannel. requestUpdate checks the URL and digests, claims the single staging slot under
 * stagingLock, and hands an UpdateInstallTask to a one-thread executor. download streams the file
 * with resume, size and space limits, validateApk checks the staged file against the manifest and
 * the installed package, and install commits it through a PackageInstaller session or falls back
 * to the system installer screen. Every phase change goes through buildState, which replaces the
 * shared volatile state map and posts it to the main looper. The constructor clears the relaunch
 * marker that install leaves behind, and sha256 keeps a one-entry digest cache.
 */
package unnamed;

import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.jvm.functions.Function1;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;

import com.obvoro.client.MainActivity;
import com.obvoro.client.updater.ApkInstallStatusReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class UpdateController {
    /**
     * 256 KiB read buffer shared by download and sha256; install's copyTo passes the same size as
     * the literal 262144.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * Only lowercase hex matches, so an uppercase digest from the channel is rejected with
     * invalid_sha256, while handleDebugIntent lowercases its extras before calling requestUpdate.
     */
    public static final Regex SHA256_PATTERN = new Regex("^[a-f0-9]{64}$");

    /**
     * Monitor for requestUpdate's staging decision; its target field holds the InstallToken of the
     * update now being staged, or null when no update holds the slot.
     */
    public final StagingLock stagingLock;
    public final Handler handler;
    public final ExecutorService executor;
    public final UpdateHost host;
    /**
     * Set by install when the install-source permission is missing, keeping every install argument
     * so the request can be carried out after the prompt.
     */
    public volatile PendingInstall pendingInstall;
    public final MainActivity activity;
    /**
     * Last snapshot published by buildState; it starts as a one-entry map holding phase idle and
     * is handed as-is to callers that join a running update.
     */
    public volatile Map state;
    /**
     * One-entry digest cache for sha256, keyed on absolute path, length and modification time;
     * each cache miss replaces it.
     */
    public volatile CachedApk cachedApk;

    /**
     * Refers to the most recently constructed controller, because each constructor call overwrites
     * it.
     */
    public static volatile UpdateController instance;

    public UpdateController(MainActivity owner, UpdateHost updateHost) {
        activity = owner;
        host = updateHost;
        handler = new Handler(Looper.getMainLooper());
        // A single worker thread means staging tasks run one after another, never in parallel.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        stagingLock = new StagingLock(2);
        state = Collections.singletonMap("phase", "idle");
        instance = this;
        // Cancelling the leftover notification is wrapped so a missing service or a failure here
        // cannot stop construction.
        try {
            NotificationManager syncNotificationManager = activity.getSystemService(
                NotificationManager.class
            );
            if (syncNotificationManager != null) {
                syncNotificationManager.cancel(41029);
            }
        } catch (Throwable ignored) {
            // Fail-safe operation.
        }
        SharedPreferences syncPrefs = activity.getSharedPreferences(
            "obvoro_apk_updater",
            Context.MODE_PRIVATE
        );
        // The pending_relaunch flag is written by install just before the session starts; finding
        // it still set at startup clears the marker through InstallPrefs and removes leftover
        // update files.
        if (syncPrefs.getBoolean("pending_relaunch", false)) {
            MainActivity syncActivity = activity;
            InstallPrefs.clearPendingRelaunch(syncActivity);
            InstallPrefs.deleteStaleUpdateFiles(syncActivity);
        }
    }

    /**
     * Integer percentage of a transfer; a total of zero or less, as download passes when the
     * length is unknown (-1), always yields 0 instead of dividing by it.
     */
    public static int percent(long downloadedBytes, long totalBytes) {
        if (totalBytes <= 0L) {
            return 0;
        }
        // For 150 of 200 bytes this gives 15000 / 200 = 75; a count past the total, such as 300 of
        // 200, gives 150, which is clamped to 100.
        return RangesKt.coerceAtMost((int) ((downloadedBytes * 100L) / totalBytes), 100);
    }

    /**
     * Builds the state map sent to the Flutter side, stores it as the current state and posts it
     * to the main thread, returning the same map to the caller.
     */
    public static Map buildState(
        UpdateController controller,
        String phase,
        String targetVersion,
        String targetSha,
        long downloadedBytes,
        long totalBytes,
        int progressPercent,
        String apkPath,
        String errorCode,
        String errorMessage,
        int bitmask
    ) {
        // Each set bit in the mask replaces the matching argument with its default.
        long readPart = (bitmask & 8) != 0 ? 0L : downloadedBytes;
        // Masks used in this file: 384 = 256 + 128 clears only errorCode and errorMessage, 448
        // adds 64 and also clears apkPath, and 120 = 64 + 32 + 16 + 8 clears both byte counts, the
        // percent and the path while keeping the error fields.
        long readTotal = (bitmask & 16) != 0 ? 0L : totalBytes;
        int readPercent = (bitmask & 32) != 0 ? 0 : progressPercent;
        String readPath = (bitmask & 64) != 0 ? null : apkPath;
        String readCode = (bitmask & 128) != 0 ? null : errorCode;
        String readMessage = (bitmask & 256) != 0 ? null : errorMessage;
        // The permission and network fields are queried anew on every call, so each progress
        // snapshot also asks PackageManager and ConnectivityManager.
        Map nextState = kotlin.collections.MapsKt.mapOf(
            new Pair("phase", phase),
            new Pair("version", targetVersion),
            new Pair("sha256", targetSha),
            new Pair("downloadedBytes", readPart),
            new Pair("totalBytes", readTotal),
            new Pair("progressPercent", readPercent),
            new Pair("apkPath", readPath),
            new Pair("canRequestPackageInstalls", controller.canRequestPackageInstalls()),
            new Pair("isWifiOrUnmetered", controller.hasUnmeteredNetwork()),
            new Pair("errorCode", readCode),
            new Pair("errorMessage", readMessage)
        );
        // The field is updated before the post, so a request that joins and reads state is never
        // behind what the main thread is about to receive.
        controller.state = nextState;
        controller.handler.post(new StatusPost(controller, 1, nextState));
        return nextState;
    }

    /**
     * On API 28 and later the long version code also carries the major part; older releases only
     * expose the int field.
     */
    public static long versionCodeOf(PackageInfo metadata) {
        if (Build.VERSION.SDK_INT >= 28) {
            return metadata.getLongVersionCode();
        }
        return (long) metadata.versionCode;
    }

    /**
     * Returns the SHA-256 hex string of each signing certificate in the PackageInfo as a set, or
     * an empty set when there is no signing info or no signatures; duplicate certificates collapse
     * to one entry.
     */
    public static Set signingHashes(PackageInfo info) {
        try {
            Signature[] collected = new Signature[0];
            Set result;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signing = info.signingInfo;
                if (signing == null) {
                    result = kotlin.collections.EmptySet.INSTANCE;
                } else {
                    // With several signers the current content signers are hashed; with one signer
                    // the certificate history is used, so a rotated key yields one hash per
                    // certificate in its lineage.
                    if (signing.hasMultipleSigners()) {
                        Signature[] contents = signing.getApkContentsSigners();
                        collected = contents == null ? new Signature[0] : contents;
                    } else {
                        Signature[] history = signing.getSigningCertificateHistory();
                        collected = history == null ? new Signature[0] : history;
                    }
                    List hashes = new ArrayList(collected.length);
                    for (Signature idx : collected) {
                        byte[] readBytes = idx.toByteArray();
                        // A fresh MessageDigest per certificate keeps each hash independent of the
                        // previous one.
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        byte[] digest = sha.digest(readBytes);
                        hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", (Function1) new HexByteFormatter(2)));
                    }
                    result = kotlin.collections.CollectionsKt.toSet(hashes);
                }
            } else {
                Signature[] signatures = info.signatures;
                collected = signatures == null ? new Signature[0] : signatures;
                List secondaryHashes = new ArrayList(collected.length);
                for (Signature element : collected) {
                    byte[] buffer = element.toByteArray();
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] bytes = md.digest(buffer);
                    secondaryHashes.add(ArraysKt.joinToString(bytes, "", "", "", -1, "...", (Function1) new HexByteFormatter(2)));
                }
                result = kotlin.collections.CollectionsKt.toSet(secondaryHashes);
            }
            return result;
        } catch (Throwable thrown) {
            // Lets checked exceptions such as a missing digest algorithm leave the method
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the named package with its signing data, returning null for any failure, including a
     * package that is not installed.
     */
    public static PackageInfo getPackageInfoOrNull(PackageManager manager, String targetPkg) {
        Object outcome;
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 33) {
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(
                    (long) PackageManager.GET_SIGNING_CERTIFICATES
                );
                outcome = manager.getPackageInfo(targetPkg, flags);
            } else if (sdk >= 28) {
                outcome = manager.getPackageInfo(targetPkg, PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                outcome = manager.getPackageInfo(targetPkg, 64);
            }
        } catch (Throwable ex) {
            outcome = new kotlin.Result.Failure(ex);
        }
        // A Failure marker stands for a caught exception; anything else is the PackageInfo itself.
        PackageInfo parsed = outcome instanceof kotlin.Result.Failure ? null : (PackageInfo) outcome;
        return parsed;
    }

    /**
     * Checks a staged APK and returns null when all checks pass, otherwise a pair of error code
     * and message; the checks run in a fixed order (file present, digest, archive parse, package
     * name, installed metadata, version, signers, manifest certificate) and the first failure
     * wins.
     */
    public final Pair validateApk(
        File payload,
        String expectedSha,
        String expectedCert,
        Long expectedCode
    ) {
        Pair resolved;
        if (!payload.isFile() || payload.length() <= 0L) {
            resolved = new Pair("empty_apk", "Downloaded APK file is empty or missing.");
        } else {
            // The digest is checked before PackageManager parses the archive, so a file that does
            // not match the manifest is rejected without being parsed.
            String computedSha = sha256(payload);
            // Case-insensitive, so a lowercase manifest digest matches whatever case the hex
            // formatter produced.
            if (!computedSha.equalsIgnoreCase(expectedSha)) {
                String issue = "Downloaded APK SHA-256 (" + computedSha + ") did not match manifest (" + expectedSha + ").";
                resolved = new Pair("sha256_mismatch", issue);
            } else {
                MainActivity active = activity;
                PackageManager validator = active.getPackageManager();
                String path = payload.getAbsolutePath();
                PackageInfo packageInfo = null;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 33) {
                    PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(
                        (long) PackageManager.GET_SIGNING_CERTIFICATES
                    );
                    packageInfo = validator.getPackageArchiveInfo(path, flags);
                } else if (sdk >= 28) {
                    packageInfo = validator.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                } else {
                    packageInfo = validator.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                }

                // A null result from getPackageArchiveInfo means the file could not be parsed as
                // an APK.
                if (packageInfo == null) {
                    resolved = new Pair(
                        "invalid_apk_archive",
                        "Downloaded file is not a valid Android APK archive."
                    );
                } else if (!Intrinsics.areEqual(packageInfo.packageName, active.getPackageName())) {
                    String issue = "APK package (" + packageInfo.packageName + ") does not match installed app (" + active.getPackageName() + ").";
                    resolved = new Pair("package_name_mismatch", issue);
                } else {
                    String activePkg = active.getPackageName();
                    PackageInfo current = getPackageInfoOrNull(validator, activePkg);
                    if (current == null) {
                        resolved = new Pair(
                            "installed_package_unreadable",
                            "Could not read installed package metadata."
                        );
                    } else {
                        long downloadedCode = versionCodeOf(packageInfo);
                        long installedCode = versionCodeOf(current);
                        // Only a strictly older build is blocked: with 42 installed, a downloaded
                        // 41 fails here while 42 passes and reinstalls the same version.
                        if (downloadedCode < installedCode) {
                            String issue = "APK versionCode (" +
                                downloadedCode +
                                ") is older than installed versionCode (" +
                                installedCode +
                                ").";
                            resolved = new Pair("version_downgrade_blocked", issue);
                        } else if (
                            expectedCode != null && expectedCode > 0L && downloadedCode != expectedCode
                        ) {
                            // The manifest version code is only enforced when it is positive; null
                            // or 0 skips the check, while a manifest 43 against a downloaded 42
                            // fails.
                            String issue = "APK versionCode (" +
                                downloadedCode +
                                ") did not match manifest versionCode (" +
                                expectedCode +
                                ").";
                            resolved = new Pair("version_code_mismatch", issue);
                        } else {
                            // Both sides are hashed the same way, so on API 28 and later the
                            // installed side also contributes its rotation history to the
                            // comparison.
                            Set downloadedSigners = signingHashes(packageInfo);
                            Set installedSigners = signingHashes(current);
                            // An APK whose archive info yields no certificates cannot be tied to
                            // the installed app, so it is refused outright.
                            if (downloadedSigners.isEmpty()) {
                                resolved = new Pair(
                                    "unsigned_apk",
                                    "Downloaded APK does not carry a verifiable signing certificate."
                                );
                            } else if (
                                !installedSigners.isEmpty() && !downloadedSigners.equals(installedSigners)
                            ) {
                                // When the installed set is empty the comparison is skipped;
                                // otherwise the sets must be equal, so a subset or an extra
                                // history entry on either side fails.
                                resolved = new Pair(
                                    "signing_certificate_mismatch",
                                    "Downloaded APK signing certificate does not match the installed application."
                                );
                            } else if (expectedCert == null || expectedCert.length() == 0) {
                                // Without a manifest certificate the installed-signer comparison
                                // above is the last check.
                                resolved = null;
                            } else {
                                // The manifest certificate only needs to match one of the
                                // downloaded hashes, compared through DigestMatcher.matches.
                                boolean matchFound = false;
                                if (!downloadedSigners.isEmpty()) {
                                    Iterator cursor = downloadedSigners.iterator();
                                    while (cursor.hasNext()) {
                                        if (DigestMatcher.matches((String) cursor.next(), expectedCert)) {
                                            matchFound = true;
                                            break;
                                        }
                                    }
                                }

                                if (!matchFound) {
                                    resolved = new Pair(
                                        "manifest_signing_certificate_mismatch",
                                        "Downloaded APK signing certificate does not match manifest signingCertSha256."
                                    );
                                } else {
                                    resolved = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Returns true only when the active network has capability 12 plus at least one of capability
     * 11, transport 1 or transport 3; a missing service, no active network or no capabilities all
     * give false.
     */
    public final boolean hasUnmeteredNetwork() {
        ConnectivityManager tracker = activity.getSystemService(ConnectivityManager.class);
        boolean validEndpoint = false;
        if (tracker != null) {
            Network activeTarget = tracker.getActiveNetwork();
            if (activeTarget != null) {
                NetworkCapabilities caps = tracker.getNetworkCapabilities(activeTarget);
                validEndpoint =
                    caps != null &&
                    caps.hasCapability(12) &&
                    !(
                        !caps.hasCapability(11) &&
                        !caps.hasTransport(1) &&
                        !caps.hasTransport(3)
                    );
            }
        }
        return validEndpoint;
    }

    /**
     * Installs a staged APK, returning the state map to report; without install-source permission
     * it parks the request and prompts, otherwise it commits a PackageInstaller session and falls
     * back to the system installer screen if that fails.
     */
    public final Map install(
        File resource,
        Long resourceSize,
        String targetVersion,
        String targetSha,
        String certSha
    ) {
        Map result;
        if (!canRequestPackageInstalls()) {
            // The parked request keeps every argument, so it can be retried once the user has
            // granted the permission; the prompt itself is posted to the main thread.
            pendingInstall = new PendingInstall(resource, resourceSize, targetVersion, targetSha, certSha);
            handler.post(new PermissionPrompt(0, this));
            // Mask 384 clears only the error fields; progress shows 100 with the file length as
            // both byte counts.
            result = buildState(
                this,
                "permission_required",
                targetVersion,
                targetSha,
                resource.length(),
                resource.length(),
                100,
                resource.getAbsolutePath(),
                null,
                null,
                384
            );
        } else {
            long size = resource.length();
            buildState(
                this,
                "installing",
                targetVersion,
                targetSha,
                size,
                size,
                100,
                resource.getAbsolutePath(),
                null,
                null,
                384
            );
            try {
                // The marker is written synchronously with commit before any session exists, so
                // the next constructor sees it even if this process ends while the package is
                // being replaced; a failure to write it does not stop the install.
                SharedPreferences prefs = activity.getSharedPreferences(
                    "obvoro_apk_updater",
                    Context.MODE_PRIVATE
                );
                prefs
                    .edit()
                    .putBoolean("pending_relaunch", true)
                    .putString("pending_relaunch_version", targetVersion)
                    .putLong("pending_relaunch_at_ms", System.currentTimeMillis())
                    .commit();
            } catch (Throwable ignored) {
                // The relaunch marker is best effort.
            }
            Object outcome;
            try {
                MainActivity installer = activity;
                PackageManager manager = installer.getPackageManager();
                PackageInstaller controller = manager.getPackageInstaller();
                // A full-install session scoped to this app's own package name, with the file
                // length as the size hint.
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
                sessionParams.setAppPackageName(installer.getPackageName());
                sessionParams.setSize(size);
                // On API 31 and later the session asks to proceed without user action, and on API
                // 34 and later it also requests update ownership.
                if (Build.VERSION.SDK_INT >= 31) {
                    sessionParams.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    );
                }
                if (Build.VERSION.SDK_INT >= 34) {
                    sessionParams.setRequestUpdateOwnership(true);
                }
                // The session id later doubles as the PendingIntent request code, giving each
                // session its own PendingIntent.
                int sessionId = controller.createSession(sessionParams);
                PackageInstaller.Session session = controller.openSession(sessionId);
                try {
                    FileInputStream source = new FileInputStream(resource);
                    try {
                        // The whole file is copied in 256 KiB chunks, and fsync flushes the
                        // written data before the stream is closed and the session committed.
                        OutputStream target = session.openWrite("exampleapp_update.apk", 0L, size);
                        try {
                            kotlin.io.ByteStreamsKt.copyTo(source, target, 262144);
                            session.fsync(target);
                        } catch (Throwable throwable) {
                            try {
                                throw throwable;
                            } catch (Throwable closeFailure) {
                                // closeFinally closes the stream and attaches any close failure to
                                // the original throwable before it is rethrown.
                                AutoCloseableKt.closeFinally(target, throwable);
                                throw closeFailure;
                            }
                        }

                        target.close();
                    } catch (Throwable throwable) {
                        try {
                            throw throwable;
                        } catch (Throwable closeFailure) {
                            AutoCloseableKt.closeFinally(source, throwable);
                            throw closeFailure;
                        }
                    }

                    source.close();
                    // An explicit intent limited to this package; the install outcome of the
                    // committed session is delivered to this receiver.
                    Intent receiver = new Intent(installer, ApkInstallStatusReceiver.class);
                    receiver.setAction("com.obvoro.client.action.APK_INSTALL_STATUS");
                    receiver.setPackage(installer.getPackageName());
                    // On API 31 and later an extra flag bit is added to the PendingIntent flags.
                    int flags = 134217728;
                    if (Build.VERSION.SDK_INT >= 31) {
                        flags |= 33554432;
                    }

                    PendingIntent pending = PendingIntent.getBroadcast(
                        installer,
                        sessionId,
                        receiver,
                        flags
                    );
                    // commit returns at once; success here only means the session was handed to
                    // the system, not that the package is installed.
                    session.commit(pending.getIntentSender());
                } catch (Throwable throwable) {
                    try {
                        throw throwable;
                    } catch (Throwable closureFallback) {
                        // The failed session is abandoned, so its staged data doesn't count
                        // against the app's session limit.
                        try {
                            // A failing abandon is attached as suppressed so the original error
                            // still propagates.
                            session.abandon();
                        } catch (Throwable abandonFailure) {
                            throwable.addSuppressed(abandonFailure);
                        }
                        AutoCloseableKt.closeFinally(session, throwable);
                        throw closureFallback;
                    }
                }

                session.close();
                outcome = Boolean.TRUE;
            } catch (Throwable ex) {
                // Any failure from session creation, the copy or the commit ends up here and
                // triggers the fallback below.
                outcome = new kotlin.Result.Failure(ex);
            }

            // Falls back to the system installer screen when the session could not be committed.
            if (ResultKt.exceptionOrNull(outcome) != null) {
                // The fallback shares the file through FileProvider under the authority
                // packageName + .update_provider; if the file cannot be mapped or no activity
                // accepts the intent, the fallback counts as failed.
                MainActivity target = activity;
                Object fallback;
                try {
                    String authority = target.getPackageName() + ".update_provider";
                    Uri uri = androidx.core.content.FileProvider.getUriForFile(target, authority, resource);
                    Intent opener = new Intent("android.intent.action.VIEW");
                    opener.setDataAndType(uri, "application/vnd.android.package-archive");
                    opener.addFlags(1);
                    opener.addFlags(268435456);
                    target.startActivity(opener);
                    fallback = Boolean.TRUE;
                } catch (Throwable ex) {
                    fallback = new kotlin.Result.Failure(ex);
                }

                // A failed fallback becomes false, which selects the failed branch below.
                Boolean composed = fallback instanceof kotlin.Result.Failure ? Boolean.FALSE : (Boolean) fallback;
                outcome = (Boolean) composed;
            }

            // True covers both a committed session and an opened installer screen, and the most
            // recently published state, normally the installing snapshot, is returned.
            if ((Boolean) outcome) {
                result = state;
            } else {
                // The relaunch marker is removed because no install is going to follow it.
                InstallPrefs.clearPendingRelaunch(activity);
                // Mask 120 zeroes the byte counts, percent and path but keeps
                // installer_launch_failed and its message.
                result = buildState(
                    this,
                    "failed",
                    targetVersion,
                    targetSha,
                    0L,
                    0L,
                    0,
                    null,
                    "installer_launch_failed",
                    "Android package installer could not be started.",
                    120
                );
            }
        }

        return result;
    }

    /**
     * Posts the state to the main looper together with the channel result, so the reply is
     * delivered from the main thread.
     */
    public final void postResult(MethodChannel.Result caller, Map stateData) {
        StatusPost task = new StatusPost(this, caller, stateData);
        handler.post(task);
    }

    /**
     * Opens settings where the user can allow this app to install packages, returning whether some
     * screen was launched.
     */
    public final boolean openInstallSourceSettings() {
        boolean active = true;
        // Below API 26 this returns true without launching anything.
        if (Build.VERSION.SDK_INT < 26) {
            active = true;
        } else {
            MainActivity target = activity;
            Uri packageUri = Uri.parse("package:" + target.getPackageName());
            Object launch = null;
            try {
                Intent clearStage = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri);
                clearStage.addFlags(268435456);
                target.startActivity(clearStage);
                launch = Boolean.TRUE;
            } catch (Throwable ex) {
                launch = new kotlin.Result.Failure(ex);
            }

            // Each fallback runs only if the previous launch threw: the per-app unknown-sources
            // screen first, then the security settings, then the main settings page; false results
            // only if all three fail.
            if (ResultKt.exceptionOrNull(launch) != null) {
                try {
                    Intent activation = new Intent("android.settings.SECURITY_SETTINGS");
                    activation.addFlags(268435456);
                    target.startActivity(activation);
                    launch = Boolean.TRUE;
                } catch (Throwable errorSink) {
                    launch = new kotlin.Result.Failure(errorSink);
                }
            }

            if (ResultKt.exceptionOrNull(launch) != null) {
                try {
                    Intent setupIntent = new Intent("android.settings.SETTINGS");
                    setupIntent.addFlags(268435456);
                    target.startActivity(setupIntent);
                    launch = Boolean.TRUE;
                } catch (Throwable errorSink) {
                    launch = new kotlin.Result.Failure(errorSink);
                }
            }

            Boolean success = launch instanceof kotlin.Result.Failure ? Boolean.FALSE : (Boolean) launch;
            active = success;
        }

        return active;
    }

    /**
     * Below API 26 this is always true; from 26 on it asks PackageManager whether this app may
     * request installs.
     */
    public final boolean canRequestPackageInstalls() {
        boolean showAllowed = Build.VERSION.SDK_INT < 26 ||
            activity.getPackageManager().canRequestPackageInstalls();
        return showAllowed;
    }

    /**
     * Downloads the APK to destinationFile, resuming from an existing partial file with a Range
     * request, and publishes downloading snapshots; failures surface as IOException or
     * IllegalStateException.
     */
    public final void download(
        String sourceUrl,
        File destinationFile,
        String targetVersion,
        String targetSha
    ) throws IOException {
        // A partial file of 1,000,000 bytes makes the request carry Range: bytes=1000000-.
        long startOffset = 0L;
        if (destinationFile.isFile()) {
            startOffset = destinationFile.length();
        }

        URL endpoint = new URL(sourceUrl);
        URLConnection rawConnection = endpoint.openConnection();
        HttpURLConnection tracker = (HttpURLConnection) rawConnection;
        tracker.setRequestMethod("GET");
        tracker.setConnectTimeout(15000);
        tracker.setReadTimeout(30000);
        // Redirects are not followed automatically; any 3xx status is rejected below.
        tracker.setInstanceFollowRedirects(false);
        tracker.setRequestProperty(
            "Accept",
            "application/vnd.android.package-archive, application/octet-stream"
        );
        if (startOffset > 0L) {
            String rangeValue = "bytes=" + startOffset + "-";
            tracker.setRequestProperty("Range", rangeValue);
        }

        try {
            tracker.connect();
            int code = tracker.getResponseCode();
            // A 416 to a ranged request means the partial file cannot be resumed.
            if (code == 416 && startOffset > 0L) {
                // The partial file cannot be resumed; start the download over.
                tracker.disconnect();
                try {
                    destinationFile.delete();
                } catch (Throwable cleanupError) {
                    // ignore cleanup failure
                }

                // With the file deleted the recursive call finds no file, starts at offset 0 and
                // sends no Range header; the outer finally disconnects this connection once more.
                download(sourceUrl, destinationFile, targetVersion, targetSha);
            } else if (code >= 300 && code < 400) {
                throw new IllegalStateException(
                    "Redirect responses (" +
                    code +
                    ") are not allowed for direct APK updates."
                );
            } else if (code != 200 && code != 206) {
                throw new IllegalStateException(
                    "Unexpected HTTP status " + code + " while downloading APK."
                );
            } else {
                // Only a 206 answering a real Range request appends; a 200 after a ranged request
                // carries the whole body, so the file is rewritten from byte 0 and counting starts
                // at zero.
                boolean isRangeResp = false;
                if (code == 206 && startOffset > 0L) {
                    isRangeResp = true;
                }

                // A resumed 206 with 1,000 bytes on disk and a content length of 4,000 gives a
                // total of 5,000; an unknown length leaves the total at -1.
                long contentLen = tracker.getContentLengthLong();
                long computedTotal = -1L;
                if (contentLen > 0L && isRangeResp) {
                    computedTotal = startOffset + contentLen;
                } else if (contentLen > 0L) {
                    computedTotal = contentLen;
                }

                // The 512 MiB cap is checked here only when the total is known; an unknown length
                // passes and is bounded by the check inside the read loop.
                if (computedTotal > 536870912L) {
                    throw new IllegalStateException(
                        "APK size (" + computedTotal + " bytes) exceeds safety limit."
                    );
                }

                // Space is only checked when the content length is known: a 100 MiB body needs 100
                // MiB plus the 16 MiB margin, so 116 MiB free.
                if (contentLen > 0L) {
                    File targetDir = destinationFile.getParentFile();
                    MainActivity activeContext = activity;
                    File finalDir = targetDir == null ? activeContext.getCacheDir() : targetDir;
                    long checkBuffer = 16777216L;
                    long required = contentLen + checkBuffer;
                    long availableSpace = finalDir.getUsableSpace();
                    // A usable-space reading of 0 is treated as unknown and skips the check; an
                    // allocation attempt is made only when space is short and the API level is 26
                    // or later.
                    if (
                        1L <= availableSpace &&
                        availableSpace < required &&
                        Build.VERSION.SDK_INT >= 26
                    ) {
                        try {
                            StorageManager storeManager = (StorageManager) activeContext.getSystemService(
                                StorageManager.class
                            );
                            UUID uid = null;
                            if (storeManager != null) {
                                uid = storeManager.getUuidForPath(finalDir);
                            }

                            if (uid != null) {
                                // allocateBytes may free cached data for the volume; any failure
                                // is ignored and the recheck below decides.
                                storeManager.allocateBytes(uid, required);
                            }
                        } catch (Throwable ignored) {
                            // ignore allocation attempt
                        }
                    }

                    long updatedSpace = finalDir.getUsableSpace();
                    // The recheck uses a fresh reading, so space freed by the allocation attempt
                    // counts.
                    if (1L <= updatedSpace && updatedSpace < required) {
                        throw new IllegalStateException(
                            "Insufficient storage space to stage update (" +
                            finalDir.getUsableSpace() +
                            " bytes available, " +
                            required +
                            " required)."
                        );
                    }
                }

                long readTotal = computedTotal;
                long readDownloaded = 0L;
                if (isRangeResp) {
                    readDownloaded = startOffset;
                }

                // Mask 448 clears the path and the error fields while the counts start at the
                // resume offset or zero.
                buildState(
                    this,
                    "downloading",
                    targetVersion,
                    targetSha,
                    readDownloaded,
                    readTotal,
                    percent(readDownloaded, readTotal),
                    null,
                    null,
                    null,
                    448
                );
                long lastEmitAt = System.currentTimeMillis();
                int lastPercent = percent(readDownloaded, readTotal);
                InputStream response = tracker.getInputStream();
                try {
                    // Opening in append mode only for a ranged 206 keeps resumed bytes after the
                    // existing partial data.
                    FileOutputStream output = new FileOutputStream(destinationFile, isRangeResp);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        while (true) {
                            int readBytes = response.read(buffer);
                            // End of stream returns -1; a 0 read is treated as the end too.
                            if (readBytes <= 0) {
                                break;
                            }

                            readDownloaded += readBytes;
                            // The running count is capped at 512 MiB even when the server sent no
                            // length, and the check comes before the bytes are written.
                            if (readDownloaded > 536870912L) {
                                throw new IllegalStateException(
                                    "Downloaded APK exceeded maximum allowed byte size."
                                );
                            }

                            output.write(buffer, 0, readBytes);
                            long currentMs = System.currentTimeMillis();
                            int currentPercent = percent(readDownloaded, readTotal);
                            // Progress is published at most every 120 ms unless the percentage changed.
                            if (
                                currentMs - lastEmitAt >= 120L || currentPercent != lastPercent
                            ) {
                                buildState(
                                    this,
                                    "downloading",
                                    targetVersion,
                                    targetSha,
                                    readDownloaded,
                                    readTotal,
                                    currentPercent,
                                    null,
                                    null,
                                    null,
                                    448
                                );
                                lastEmitAt = currentMs;
                                lastPercent = currentPercent;
                            }
                        }

                        // The file is synced to disk before closing, so validation and install
                        // read the complete data.
                        output.getFD().sync();
                    } catch (Throwable throwable) {
                        try {
                            throw throwable;
                        } catch (Throwable throwable2) {
                            AutoCloseableKt.closeFinally(output, throwable);
                            throw throwable2;
                        }
                    }

                    output.close();
                } catch (Throwable throwable) {
                    try {
                        throw throwable;
                    } catch (Throwable throwable2) {
                        AutoCloseableKt.closeFinally(response, throwable);
                        throw throwable2;
                    }
                }

                response.close();
            }
        } finally {
            // The connection is disconnected on every path, including errors and after the
            // recursive restart.
            tracker.disconnect();
        }
    }

    /**
     * Entry point for an update request from the channel: it checks the URL and digests, names the
     * staged files, then starts, joins or rejects staging depending on what already holds the
     * slot.
     */
    public final void requestUpdate(
        String downloadUrl,
        String targetSha,
        String certSha,
        Long versionCode,
        String targetVersion,
        boolean autoInstall,
        MethodChannel.Result callback
    ) {
        // An empty URL is refused before any other check, with the same error as a non-HTTPS URL.
        if (downloadUrl.length() == 0) {
            callback.error(
                "invalid_download_url",
                "HTTPS downloadUrl is required for Android direct APK updates.",
                null
            );
        } else {
            if (!downloadUrl.startsWith("https://")) {
                ApplicationInfo sourceInfo = activity.getApplicationInfo();
                // Bit 2 of the application flags marks a debuggable build; a null ApplicationInfo
                // counts as not debuggable.
                boolean debugBuild = ((sourceInfo != null ? sourceInfo.flags : 0) & 2) != 0;
                // Plain HTTP is only accepted from the loopback address on debuggable builds.
                if (!debugBuild || !downloadUrl.startsWith("http://127.0.0.1:")) {
                    callback.error(
                        "invalid_download_url",
                        "HTTPS downloadUrl is required for Android direct APK updates.",
                        null
                    );
                    return;
                }
            }

            // The certificate digest is optional, but when given it must match the same lowercase
            // 64-character pattern.
            if (!SHA256_PATTERN.matches(targetSha)) {
                callback.error(
                    "invalid_sha256",
                    "A valid 64-character hex SHA-256 digest is required.",
                    null
                );
            } else if (certSha != null && !SHA256_PATTERN.matches(certSha)) {
                callback.error(
                    "invalid_signing_cert_sha256",
                    "A valid 64-character hex signingCertSha256 digest is required when specified.",
                    null
                );
            } else {
                // Version 2.0 rc1 stages as updates/obvoro-2.0_rc1.apk in the cache directory,
                // with obvoro-2.0_rc1.apk.part beside it as the partial file.
                String safeName = safeFileName(targetVersion);
                File cacheDir = new File(activity.getCacheDir(), "updates");
                String fileName = "obvoro-";
                String extension = ".apk";
                File finalTarget = new File(
                    cacheDir,
                    fileName + safeName + extension
                );
                File partialTarget = new File(
                    cacheDir,
                    fileName + safeName + ".apk.part"
                );
                // The key holds version, digest, certificate and version code; autoInstall is not
                // part of it, so requests differing only in that flag are treated as identical.
                StagingKey request = new StagingKey(targetVersion, targetSha, certSha, versionCode);
                StageResult outcome;
                // An identical request joins the running update; a different one is rejected.
                synchronized (stagingLock) {
                    InstallToken active = (InstallToken) stagingLock.target;
                    if (active != null) {
                        if (!((StagingKey) active.key).equals(request)) {
                            outcome = StageOutcome.CONFLICT;
                        } else {
                            // A joining request can only switch autoInstall on, never off.
                            active.autoInstall = active.autoInstall || autoInstall;
                            outcome = StageOutcome.JOINED;
                        }
                    } else {
                        InstallToken token = new InstallToken(request, autoInstall);
                        stagingLock.target = token;
                        // A fresh claim stores the token in the lock before leaving the
                        // synchronized block, so a concurrent request sees it at once.
                        outcome = new InFlightStage(token);
                    }
                }

                // Only a fresh claim starts a worker, and its callback goes with that worker; a
                // joining caller gets the current state snapshot at once.
                if (outcome instanceof InFlightStage) {
                    InstallToken taskToken = ((InFlightStage) outcome).token;
                    UpdateInstallTask worker = new UpdateInstallTask(
                        cacheDir,
                        this,
                        targetVersion,
                        targetSha,
                        callback,
                        finalTarget,
                        certSha,
                        versionCode,
                        taskToken,
                        downloadUrl,
                        partialTarget
                    );
                    executor.execute(worker);
                } else if (outcome.equals(StageOutcome.JOINED)) {
                    callback.success(state);
                } else if (outcome.equals(StageOutcome.CONFLICT)) {
                    callback.error(
                        "update_target_in_flight",
                        "A different APK update is being staged.",
                        null
                    );
                } else {
                    MetricsLogger.noBranchMatched();
                }
            }
        }
    }

    /**
     * Lets a debuggable build stage an update from an intent with the given action, reading the
     * request from extras and sending results to a NoopCallback instance instead of a channel
     * caller.
     */
    public final void handleDebugIntent(Intent payload) {
        String itemAction = payload == null ? null : payload.getAction();
        boolean allowManual = Intrinsics.areEqual(itemAction, "com.obvoro.client.action.DEBUG_STAGE_AND_INSTALL_UPDATE");
        if (allowManual) {
            ApplicationInfo localInfo = activity.getApplicationInfo();
            boolean debug = ((localInfo != null ? localInfo.flags : 0) & 2) != 0;
            // Only debuggable builds accept update requests from this intent.
            if (!debug) {
                return;
            }

            String trustedUrlText = payload.getStringExtra("downloadUrl");
            // Extras are trimmed, and a missing URL becomes empty, which requestUpdate rejects
            // with invalid_download_url.
            String trustedUrl = trustedUrlText == null ? null : StringsKt.trim(trustedUrlText).toString();
            if (trustedUrl == null) {
                trustedUrl = "";
            }

            String shaValue = payload.getStringExtra("sha256");
            String sanitizedSha = null;
            if (shaValue != null) {
                String raw = StringsKt.trim(shaValue).toString();
                if (raw != null) {
                    sanitizedSha = raw.toLowerCase(Locale.ROOT);
                }
            }

            // A missing digest becomes empty and fails the pattern check in requestUpdate with
            // invalid_sha256.
            if (sanitizedSha == null) {
                sanitizedSha = "";
            }

            String certVal = payload.getStringExtra("signingCertSha256");
            String trimmedCert = null;
            if (certVal != null) {
                String raw = StringsKt.trim(certVal).toString();
                if (raw != null) {
                    String lowerRoot = raw.toLowerCase(Locale.ROOT);
                    // A blank certificate extra becomes null, so no manifest certificate check is
                    // requested.
                    if (lowerRoot.length() > 0) {
                        trimmedCert = lowerRoot;
                    }
                }
            }

            // A missing or non-positive versionCode extra becomes null, which skips the manifest
            // version code check in validateApk.
            long code = payload.getLongExtra("versionCode", -1L);
            Long localCode = null;
            if (code > 0L) {
                localCode = code;
            }

            String targetVal = payload.getStringExtra("version");
            if (targetVal != null) {
                targetVal = StringsKt.trim(targetVal).toString();
            }

            String requestedVersion = targetVal == null ? "" : targetVal;
            // autoInstall defaults to true when the extra is absent.
            boolean queued = payload.getBooleanExtra("autoInstall", true);
            MethodChannel.Result callback = new NoopCallback();
            requestUpdate(trustedUrl, sanitizedSha, trimmedCert, localCode, requestedVersion, queued, callback);
        }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with an
     * underscore and keeps at most 48 characters: 1.2.3 beta becomes 1.2.3_beta, and an empty
     * version becomes latest.
     */
    public static String safeFileName(String targetVersion) {
        Pattern rawPattern = Pattern.compile("[^A-Za-z0-9._-]");
        java.util.regex.Matcher parser = rawPattern.matcher(targetVersion);
        String sanitized = parser.replaceAll("_");
        String clipped = StringsKt.take(sanitized, 48);
        return clipped.length() == 0 ? "latest" : clipped;
    }

    /**
     * Returns the SHA-256 hex digest of the file, reusing the cached value when path, length and
     * modification time all match the last computed file.
     */
    public final String sha256(File source) {
        try {
            long srcSize = source.length();
            long srcModified = source.lastModified();
            String resolved;
            CachedApk cached = cachedApk;
            // Both length and modification time must be positive, so an empty file or one with an
            // unknown timestamp is always hashed anew.
            if (
                cached != null &&
                cached.path.equals(source.getAbsolutePath()) &&
                cached.length == srcSize &&
                cached.lastModified == srcModified &&
                srcSize > 0L &&
                srcModified > 0L
            ) {
                resolved = cached.digest;
            } else {
                MessageDigest digester = MessageDigest.getInstance("SHA-256");
                FileInputStream reader = new FileInputStream(source);
                try {
                    byte[] temp = new byte[BUFFER_SIZE];
                    while (true) {
                        int readCount = reader.read(temp);
                        if (readCount <= 0) {
                            break;
                        }

                        digester.update(temp, 0, readCount);
                    }
                } catch (Throwable throwable) {
                    try {
                        throw throwable;
                    } catch (Throwable throwable2) {
                        AutoCloseableKt.closeFinally(reader, throwable);
                        throw throwable2;
                    }
                }

                reader.close();
                byte[] closingValue = digester.digest();
                String hexValue = ArraysKt.joinToString(closingValue, "", "", "", -1, "...", (Function1) new HexByteFormatter(1));
                // Each miss overwrites the single cache entry, so alternating between two files
                // rehashes both every time.
                cached = new CachedApk(Objects.requireNonNull(source.getAbsolutePath()), srcSize, srcModified, hexValue);
                cachedApk = cached;
                resolved = hexValue;
            }

            return resolved;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast check runs and the original throwable
        // propagates; the declared return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
