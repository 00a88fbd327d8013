/*
 * A background task that checks a path and reports the file's SHA-256 to a Flutter MethodChannel
 * result. Each outcome is posted through the controller's handler, so the result is answered on
 * that handler's thread and not on the worker.
 */
package unnamed;

import java.io.File;

import io.flutter.plugin.common.MethodChannel;

/**
 * The updater's file digest (kind 0): the SHA-256 of the file at a path, answered on the main
 * thread.
 */
public final class FileCopier implements Runnable {
    private final UpdateController controller;
    private final String path;
    private final MethodChannel.Result result;
    private final int kind;

    public FileCopier(UpdateController controller, String path, MethodChannel.Result result, int kind) {
        this.controller = controller;
        this.path = path;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        File file = new File(path);
        // A missing path and a directory both fail isFile, so both are answered with
        // file_not_found.
        if (!file.isFile()) {
            controller.handler.post(() -> result.error("file_not_found", "No file exists at the given path.", null));
            return;
        }
        try {
            String digest = controller.sha256(file);
            controller.handler.post(() -> result.success(digest));
        } catch (RuntimeException error) {
            controller.handler.post(() -> result.error("sha256_failed", error.getClass().getSimpleName(), null));
        }
    }
}
