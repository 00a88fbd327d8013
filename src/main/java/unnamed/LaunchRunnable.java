/*
 * Serves two roles, chosen by constructor. The seven-argument constructor makes a Runnable that
 * checks a staged APK, installs it and posts a state map back to a Flutter MethodChannel result.
 * The four-argument constructor makes a launcher that looks up the registered request code for its
 * key and hands the input to the result registry. Fields for the other role are left null.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * Merged: an activity-result launcher (by kind), or the updater's install of a staged APK, which
 * verifies it and starts the install on the updater's executor and answers the call with the state.
 */
public final class LaunchRunnable extends ResultLauncher implements Runnable {
    /**
     * Picks the launch branch; the install constructor sets it to -1.
     */
    public final int kind;
    public final ResultRegistry registry;
    public final String key;
    public final ResultContract contract;
    private final UpdateController controller;
    private final File apkFile;
    private final String sha256;
    private final String signingCertSha256;
    private final Long versionCode;
    private final String version;
    private final MethodChannel.Result result;

    public LaunchRunnable(UpdateController controller, File apkFile, String sha256, String signingCertSha256, Long versionCode, String version, MethodChannel.Result result) {
        this.kind = -1;
        this.registry = null;
        this.key = null;
        this.contract = null;
        this.controller = controller;
        this.apkFile = apkFile;
        this.sha256 = sha256;
        this.signingCertSha256 = signingCertSha256;
        this.versionCode = versionCode;
        this.version = version;
        this.result = result;
    }

    @Override
    public void run() {
        // A non-null pair means the file was rejected, and its two strings go into the failed
        // state.
        kotlin.Pair failure = controller.validateApk(apkFile, sha256, signingCertSha256, versionCode);
        if (failure != null) {
            controller.postResult(result, UpdateController.buildState(controller, "failed", version, sha256, 0L, 0L, 0, null,
                    (String) failure.getFirst(), (String) failure.getSecond(), 120));
            // Returning here keeps a rejected file from reaching install, and the caller still
            // receives exactly one posted result.
            return;
        }
        // The file length is read at install time and passed along with the version and both
        // hashes. The returned map is posted as is.
        Map state = controller.install(apkFile, apkFile.length(), version, sha256, signingCertSha256);
        controller.postResult(result, state);
    }

    public LaunchRunnable(final ResultRegistry registry, final String key, final ResultContract contract, final int kind) {
        super();
        this.kind = kind;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
        this.controller = null;
        this.apkFile = null;
        this.sha256 = null;
        this.signingCertSha256 = null;
        this.versionCode = null;
        this.version = null;
        this.result = null;
    }

    @Override
    public final void launch(final Object o) {
        // Both branches run the same code, so kind 0 and every other kind launch the same way.
        switch (kind) {
            default: {
                final ArrayList launchedKeys = this.registry.launchedKeys;
                final String key = this.key;
                // Keys map to numeric request codes. A missing entry means the key was not
                // registered, and it ends in the IllegalStateException below.
                final Object value = this.registry.keyToRequestCode.get(key);
                final ResultContract contract = this.contract;
                if (value != null) {
                    final int intValue = ((Number) value).intValue();
                    // The key is recorded as launched before onLaunch so it is present while the
                    // launch runs. If onLaunch throws, one occurrence of the key is removed before
                    // the exception is rethrown, undoing the add.
                    launchedKeys.add(key);
                    try {
                        this.registry.onLaunch(intValue, contract, o);
                    }
                    catch (Exception ex) {
                        launchedKeys.remove(key);
                        throw ex;
                    }
                }
                else {
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract
                            + " and input " + o
                            + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                return;
            }
            case 0: {
                final ArrayList launchedKeys = this.registry.launchedKeys;
                final String key = this.key;
                final Object value = this.registry.keyToRequestCode.get(key);
                final ResultContract contract = this.contract;
                if (value != null) {
                    final int intValue = ((Number) value).intValue();
                    launchedKeys.add(key);
                    try {
                        this.registry.onLaunch(intValue, contract, o);
                    }
                    catch (Exception ex) {
                        launchedKeys.remove(key);
                        throw ex;
                    }
                }
                else {
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract
                            + " and input " + o
                            + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                return;
            }
        }
    }
}
