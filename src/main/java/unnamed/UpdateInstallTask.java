/*
 * Background job that makes an APK available in the cache directory for installation and reports
 * the outcome to a MethodChannel.Result through UpdateController.postResult. It keeps only the
 * target and temporary files in the directory and reuses the target if validateApk accepts it.
 * Otherwise it downloads into the temporary file, validates it and moves it onto the target.
 * Installation starts only if the staging lock releases for this task's token. The finally block
 * clears the lock for that token on every exit, including early returns and failures.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.util.Locale;
import java.util.Map;

public final class UpdateInstallTask implements Runnable {
    public final File cacheDir;
    public final UpdateController updater;
    public final String taskId;
    public final String fileHash;
    public final MethodChannel.Result callback;
    public final File targetFile;
    public final String digest;
    public final Long expectedSize;
    public final InstallToken token;
    public final String downloadUrl;
    public final File tempFile;

    public UpdateInstallTask(File cacheDir, UpdateController updater, String taskId, String fileHash, MethodChannel.Result callback, File targetFile, String digest, Long expectedSize, InstallToken token, String downloadUrl, File tempFile) {
        this.cacheDir = cacheDir;
        this.updater = updater;
        this.taskId = taskId;
        this.fileHash = fileHash;
        this.callback = callback;
        this.targetFile = targetFile;
        this.digest = digest;
        this.expectedSize = expectedSize;
        this.token = token;
        this.downloadUrl = downloadUrl;
        this.tempFile = tempFile;
    }

    @Override // java.lang.Runnable
    public final void run() {
        File cacheDir = this.cacheDir;
        UpdateController updater = this.updater;
        String taskId = this.taskId;
        String fileHash = this.fileHash;
        MethodChannel.Result callback = this.callback;
        File targetFile = this.targetFile;
        String digest = this.digest;
        Long expectedSize = this.expectedSize;
        InstallToken token = this.token;
        String downloadUrl = this.downloadUrl;
        File tempFile = this.tempFile;
        try {
            // A missing directory that cannot be created ends the task with a
            // cache_dir_unavailable failure, and the finally block still runs.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                updater.postResult(callback, UpdateController.buildState(updater, "failed", taskId, fileHash, 0L, 0L, 0, null, "cache_dir_unavailable", "Could not create internal updates cache directory.", 120));
                return;
            }
            // Clear the cache except for the target APK and the download file
            File[] listFiles = cacheDir.listFiles();
            if (listFiles != null) {
                // A file that cannot be deleted is skipped; neither a false return nor an
                // exception stops the run.
                for (File it : listFiles) {
                    if (!Intrinsics.areEqual(it, targetFile) && !Intrinsics.areEqual(it, tempFile)) {
                        try {
                            it.delete();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            if (targetFile.isFile() && targetFile.length() > 0L) {
                // validateApk returns null when it accepts the file. Otherwise it returns a pair
                // whose first and second elements serve below as the failure code and message.
                if (updater.validateApk(targetFile, fileHash, digest, expectedSize) == null) {
                    long length = targetFile.length();
                    Map status = UpdateController.buildState(updater, "ready_to_install", taskId, fileHash, length, length, 100, targetFile.getAbsolutePath(), null, null, 384);
                    // The ready state is reported even when the lock does not release and install
                    // is skipped.
                    if (updater.stagingLock.releaseIfMatches(token)) {
                        updater.install(targetFile, expectedSize, taskId, fileHash, digest);
                    }
                    updater.postResult(callback, status);
                    return;
                }
                // A target that fails validation is deleted and replaced by a fresh download.
                try {
                    targetFile.delete();
                } catch (Throwable ignored) {
                }
            }
            // A download error throws and is reported as download_failed by the catch below, with
            // the exception message or a fixed fallback.
            updater.download(downloadUrl, tempFile, taskId, fileHash);
            long length = tempFile.length();
            UpdateController.buildState(updater, "verifying", taskId, fileHash, length, length, 100, null, null, null, 448);
            kotlin.Pair failure = updater.validateApk(tempFile, fileHash, digest, expectedSize);
            if (failure != null) {
                try {
                    tempFile.delete();
                } catch (Throwable ignored) {
                }
                updater.postResult(callback, UpdateController.buildState(updater, "failed", taskId, fileHash, 0L, 0L, 0, null, (String) failure.getFirst(), (String) failure.getSecond(), 120));
                return;
            }
            if (targetFile.exists()) {
                try {
                    targetFile.delete();
                } catch (Throwable ignored) {
                }
            }
            // When rename fails, for example across file systems, the content is moved with
            // InstallPrefs.moveFile and the temporary file is then removed.
            if (!tempFile.renameTo(targetFile)) {
                InstallPrefs.moveFile(tempFile, targetFile);
                try {
                    tempFile.delete();
                } catch (Throwable ignored) {
                }
            }
            // The hash is lower-cased with Locale.ROOT so the stored value does not depend on the
            // device locale. length still holds the temporary file's size, measured before the
            // move.
            updater.cachedApk = new CachedApk(targetFile.getAbsolutePath(), targetFile.length(), targetFile.lastModified(), fileHash.toLowerCase(Locale.ROOT));
            Map status = UpdateController.buildState(updater, "ready_to_install", taskId, fileHash, length, length, 100, targetFile.getAbsolutePath(), null, null, 384);
            if (updater.stagingLock.releaseIfMatches(token)) {
                updater.install(targetFile, expectedSize, taskId, fileHash, digest);
            }
            updater.postResult(callback, status);
        } catch (Exception e) {
            String message = e.getMessage();
            updater.postResult(callback, UpdateController.buildState(updater, "failed", taskId, fileHash, 0L, 0L, 0, null, "download_failed", message == null ? "APK download failed." : message, 120));
        } finally {
            updater.stagingLock.clearIfMatches(token);
        }
    }
}
