/*
 * Packs many small callback and adapter roles into one class. Each instance keeps a kind number
 * and a target object, and most methods cast target to the type they need, so a method used on an
 * instance whose target has another type throws ClassCastException. The constructors pick the
 * role, and some of them register a Flutter MethodChannel handler that receives this instance.
 * After construction only get() and toString() branch on kind. Static helpers read and write
 * secure-storage values by posting a task and blocking on a CountDownLatch for up to 5 seconds;
 * they log any failure and turn it into null or false.
 */
package unnamed;

import kotlin.text.StringsKt;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;
import com.obvoro.client.MainActivity;
import com.obvoro.client.ObvoroSessionRefreshService;
import com.obvoro.client.tunnel.QuickConnectHostApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

public final class StagingLock implements InstanceProvider, PermissionCallback, EventFactory, StorageErrorListener,
        QuickConnectHostApi, ValueStore, ContinuationStep, RemoteInvocation, ChangeObserver, StorageSuccessListener,
        MessageInfoSource {
    /**
     * Kind 0 makes toString return the target string, so these two constants print as FLAT and
     * HALF_OPENED.
     */
    public static final StagingLock FLAT_MODE = new StagingLock(0, "FLAT");
    public static final StagingLock HALF_OPENED_MODE = new StagingLock(0, "HALF_OPENED");
    /**
     * Second entry, after the generated source, in the message-info source array that the
     * no-argument constructor builds.
     */
    public static final SimpleInfoSource DEFAULT_POOL = new SimpleInfoSource(10);
    /**
     * Fixed at construction. The BinaryMessenger constructor uses it to choose a channel;
     * afterwards only get() and toString() read it.
     */
    public final int kind;
    /**
     * The role object that each method casts. It is mutable because clearIfMatches and
     * releaseIfMatches set it to null under the instance lock.
     */
    public Object target;

    /**
     * Opens the app-id SharedPreferences and checks for a marker file in the no-backup directory
     * to detect a restore. That directory is left out of backups, so preferences that exist while
     * the marker is missing came from a restored backup, and they are cleared.
     */
    public StagingLock(Context context) {
        this.kind = 22;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
        this.target = sharedPreferences;
        File noBackupFilesDir = context.getNoBackupFilesDir();
        File file = new File(noBackupFilesDir, "com.google.android.gms.appid-no-backup");
        if (!file.exists()) {
            try {
                // Clearing runs only when this call creates the marker. Later constructions find
                // the file and skip the check, so the clear happens at most once until the marker
                // is deleted.
                if (file.createNewFile()) {
                    boolean isEmpty;
                    // The read and the later commit use this instance's monitor, the same lock
                    // removeEntry holds.
                    synchronized (this) {
                        isEmpty = sharedPreferences.getAll().isEmpty();
                    }
                    if (!isEmpty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state");
                        synchronized (this) {
                            // commit writes synchronously, so the cleared state is on disk before
                            // the constructor returns.
                            sharedPreferences.edit().clear().commit();
                        }
                    }
                }
            } catch (IOException e) {
                // A failure to create the marker is only logged at debug level. The preferences
                // stay untouched and target is already set, so the instance is still usable.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.getMessage());
                    return;
                }
                return;
            }
        }
    }

    /**
     * Example: scope "a" and subtype "b" give "a|T|b|*". removeEntry deletes the preference stored
     * under this key.
     */
    public static String buildKey(String scope, String subtype) {
        return scope + "|T|" + subtype + "|*";
    }

    /**
     * Returns null, not an empty list, when "scopes" is missing or is not an array. An array that
     * holds only blank entries gives an empty list.
     */
    public static ArrayList parseScopes(JSONObject sessionMaterial) {
        JSONArray array = sessionMaterial.optJSONArray("scopes");
        if (array == null) {
            return null;
        }
        ArrayList scopes = new ArrayList<>(array.length());
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String value = array.optString(i);
            // Entries are trimmed and blank ones dropped, so [" a ", " "] yields ["a"].
            String normalized = StringsKt.trim(value).toString();
            if (normalized.length() > 0) {
                scopes.add(normalized);
            }
        }
        return scopes;
    }

    /**
     * Any parse failure, including a null argument, is caught and gives null instead of an
     * exception.
     */
    public static Instant parseInstant(String value) {
        try {
            Instant instant = Instant.parse(value);
            return instant;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Blocks the calling thread until the posted read task opens the latch or 5 seconds pass. A
     * timeout, a reported error or any throw becomes a Result.Failure, which is logged, and the
     * method then returns null.
     */
    public static String readVaultValue(SecureStorage storage, String key) {
        Object outcome;
        try {
            CountDownLatch latch = new CountDownLatch(1);
            ValueHolder valueHolder = new ValueHolder();
            ValueHolder errorHolder = new ValueHolder();
            String storageKey = storage.storageKey(key);
            // The holders are read only after await returns true, so the task must have filled in
            // the value or the error by the time the latch opens.
            StorageTask callback = new StorageTask(valueHolder, latch, errorHolder, 22, false);
            storage.runTask(new StorageTask(storage, callback, storageKey, 14), false);
            // On timeout, await returns false and this throws. A task that finishes later still
            // writes into holders that nothing reads anymore.
            if (!latch.await(5000L, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Timed out reading FlutterSecureStorage");
            }
            // A reported error is rethrown so that it takes the same Failure path as a timeout.
            Exception error = (Exception) errorHolder.value;
            if (error != null) {
                throw error;
            }
            outcome = (String) valueHolder.value;
        } catch (Throwable th) {
            outcome = new kotlin.Result.Failure(th);
        }
        Throwable failure = ResultKt.exceptionOrNull(outcome);
        if (failure != null) {
            SafeLog.e("Vault read failed for session material", failure);
        }
        String normalized = null;
        // On success this is the stored string, which may itself be null. Values that are blank
        // after trimming also become null, so " x " returns "x" and "   " returns null.
        String stored = (String) (outcome instanceof kotlin.Result.Failure ? null : outcome);
        if (stored != null) {
            String trimmed = StringsKt.trim(stored).toString();
            if (trimmed.length() > 0) {
                normalized = trimmed;
            }
        }
        return normalized;
    }

    /**
     * Posts a write of value under the derived storage key and waits up to 5 seconds. Returns true
     * only when the latch opened and no error was recorded; timeouts and errors are logged and
     * give false.
     */
    public static boolean writeVaultValue(SecureStorage storage, String key, String value) {
        Object written;
        try {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ValueHolder errorHolder = new ValueHolder();
            String storageKey = storage.storageKey(key);
            LatchCallback callback = new LatchCallback(countDownLatch, errorHolder, 1);
            storage.runTask(new ChannelTask(storage, storageKey, value, callback), false);
            if (!countDownLatch.await(5000L, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Timed out writing FlutterSecureStorage");
            }
            Exception error = (Exception) errorHolder.value;
            if (error == null) {
                written = Boolean.TRUE;
            } else {
                throw error;
            }
        } catch (Throwable th) {
            written = new kotlin.Result.Failure(th);
        }
        Throwable failure = ResultKt.exceptionOrNull(written);
        if (failure != null) {
            SafeLog.e("Vault write failed for session material", failure);
        }
        // A Failure maps to FALSE; otherwise written holds Boolean.TRUE, the only other value
        // assigned to it.
        return (Boolean) (written instanceof kotlin.Result.Failure ? Boolean.FALSE : written);
    }

    @Override
    public void onSuccess(Object obj) {
        String key = (String) obj;
        StorageTask task = (StorageTask) this.target;
        ((MethodChannel.Result) ((ReplyHandler) task.callback).reply).success(key);
    }

    @Override
    public void accept(Object client, Object completion) {
        try {
            TaskSource taskSource = (TaskSource) completion;
            RemoteProxy proxy = (ScannerService) ((ServiceClient) client).getService();
            RequestParcel request = (RequestParcel) this.target;
            Parcel parcel = proxy.obtainParcel();
            ParcelWriter.writeParcelable(parcel, request);
            try {
                proxy.remote.transact(1, parcel, null, 1);
            } finally {
                // The parcel is recycled even when transact throws. Exceptions are rethrown
                // unchecked, and in that case the task source is never given a result.
                parcel.recycle();
            }
            taskSource.setResult(null);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    @Override
    public Object updateData(UpdateTransform transform, ResumeHandle continuation) {
        ValueStore store = (ValueStore) this.target;
        WrappedTransform wrapped = new WrappedTransform(transform, null, 8);
        return store.updateData(wrapped, continuation);
    }

    @Override
    public LogEvent createLogEvent() {
        LogEventBuilder builder = new LogEventBuilder();
        LibraryType libraryType = ModuleInfo.isThickClient() ? LibraryType.TYPE_THICK : LibraryType.TYPE_THIN;
        ScannerOptionsInfo options = (ScannerOptionsInfo) this.target;
        builder.libraryType = libraryType;
        ScannerEventBuilder eventBuilder = new ScannerEventBuilder();
        eventBuilder.options = options;
        builder.scannerEvent = new ScannerEvent(eventBuilder);
        return new LogEvent(builder, 0, false);
    }

    @Override
    public void clearPendingRoutingModeIntent() {
        ((MainActivity) this.target).pendingRoutingMode = null;
    }

    @Override
    public boolean consumeOpenConnectIntent() {
        MainActivity mainActivity = (MainActivity) this.target;
        boolean requested = mainActivity.openConnectRequested;
        mainActivity.openConnectRequested = false;
        return requested;
    }

    @Override
    public DataFlow data() {
        return ((ValueStore) this.target).data();
    }

    @Override
    public PendingTask then(Object availability) {
        BarcodeScannerClient client = (BarcodeScannerClient) this.target;
        int launchUi;
        if (((ModuleAvailability) availability).available) {
            PackageManager packageManager = client.context.getApplicationContext().getPackageManager();
            if (new Intent().setPackage("com.google.android.gms")
                    .setAction("com.google.android.gms.mlkit.ACTION_SCAN_BARCODE").resolveActivity(packageManager)
                    != null) {
                launchUi = 1;
            } else {
                launchUi = 0;
            }
        } else {
            launchUi = 0;
        }
        PendingTask result;
        // The static lock keeps the swap of the pending request and the one-time module request
        // atomic across all clients.
        synchronized (BarcodeScannerClient.LOCK) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTimeMillis = System.currentTimeMillis();
            if (launchUi != 0) {
                AtomicReference pending = BarcodeScannerClient.PENDING;
                // getAndSet empties the slot, so after the set below only the new pair is pending.
                Pair previous = (Pair) pending.getAndSet(null);
                if (previous != null) {
                    // A newer scan request supersedes the one still waiting.
                    ((CancelSource) previous.second).cancel();
                }
                CancelSource cancelSource = new CancelSource();
                TaskSource taskSource = new TaskSource(cancelSource.token);
                pending.set(new Pair<>(taskSource, cancelSource));
                Intent intent = new Intent(client.context, GmsBarcodeScanningDelegateActivity.class);
                intent.putExtra("extra_supported_formats", client.options.formats);
                intent.putExtra("extra_allow_manual_input", false);
                intent.putExtra("extra_enable_auto_zoom", true);
                intent.setFlags(268435456);
                client.context.startActivity(intent);
                PendingTask task = taskSource.task;
                // The listener gets both clocks sampled on entry, elapsed realtime and wall-clock
                // time.
                task.addCompletionListener(new ScanLogListener(client, elapsedRealtime, currentTimeMillis));
                return task;
            }
            // moduleRequested is static, so the install request goes out at most once per process,
            // even across clients. Later calls only log and return the failed task.
            if (!BarcodeScannerClient.moduleRequested) {
                Context context = client.context;
                ApiFeature[] features = ModuleInstaller.FEATURES;
                ArrayReadOnlyList empty = ReadOnlyList.EMPTY;
                Object[] modules = {"barcode_ui"};
                ArrayChecks.checkNotNullElements(modules, 1);
                ModuleInstaller.requestModules(context, new FixedArrayList(modules, 1));
                BarcodeScannerClient.moduleRequested = true;
            }
            client.logResult(200, elapsedRealtime, currentTimeMillis);
            // Callers get a failed task rather than a thrown exception. Code 200 is also the value
            // passed to logResult just above.
            result = TaskResults.forException(
                    new ScannerException("Waiting for the Barcode UI module to be downloaded.", 200));
        }
        return result;
    }

    @Override
    public MessageLayout messageInfoFor(Class cls) {
        for (int i = 0; i < 2; i++) {
            MessageInfoSource source = ((MessageInfoSource[]) this.target)[i];
            if (source.isSupported(cls)) {
                return source.messageInfoFor(cls);
            }
        }
        String name = cls.getName();
        throw new UnsupportedOperationException("No factory is available for message type: ".concat(name));
    }

    @Override
    public void onChanged(Object obj) {
        ViewLifecycleOwner owner = (ViewLifecycleOwner) obj;
        DialogPane pane = (DialogPane) this.target;
        if (owner == null) {
            return;
        }
        if (pane.showsDialog) {
            View view = pane.requireView();
            if (view.getParent() == null) {
                if (pane.dialog != null) {
                    if (FragmentRegistry.isLoggingEnabled(3)) {
                        Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + pane.dialog);
                    }
                    pane.dialog.setContentView(view);
                    return;
                }
                return;
            }
            throw new IllegalStateException("DialogFragment can not be attached to a container view");
        }
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 11:
                return this.target;
            default: {
                Context context = (Context) ((ContextProvider) this.target).get();
                int intValue = Integer.valueOf(EventStoreHelper.SCHEMA_VERSION);
                return new EventStoreHelper(intValue, context, "com.google.android.datatransport.events");
            }
        }
    }

    /**
     * Compares by identity, so only the same token object empties the slot; a different token
     * leaves it, even an equal one.
     */
    public synchronized void clearIfMatches(InstallToken wakeLock) {
        if (((InstallToken) this.target) == wakeLock) {
            this.target = null;
        }
    }

    /**
     * Uses the same identity check as clearIfMatches and returns the token's autoInstall flag when
     * it was current, false otherwise. A repeat call with the same non-null token returns false
     * because the slot is already null.
     */
    public boolean releaseIfMatches(InstallToken wakeLock) {
        synchronized (this) {
            if (((InstallToken) this.target) == wakeLock) {
                this.target = null;
                return wakeLock.autoInstall;
            }
            return false;
        }
    }

    @Override
    public boolean isSupported(Class cls) {
        for (int i = 0; i < 2; i++) {
            if (((MessageInfoSource[]) this.target)[i].isSupported(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initializes a secure storage on the service's application context with empty options and
     * waits up to 5 seconds. A timeout or a reported init error is logged and gives null, so
     * callers must check for null before using the result with readVaultValue or writeVaultValue.
     */
    public SecureStorage openSecureStorage() throws InterruptedException {
        SecureStorage storage = new SecureStorage(((ObvoroSessionRefreshService) this.target).getApplicationContext());
        StorageOptions options = new StorageOptions(new HashMap<>());
        CountDownLatch latch = new CountDownLatch(1);
        ValueHolder errorHolder = new ValueHolder();
        storage.initialize(options, new LatchCallback(latch, errorHolder, 0));
        if (!latch.await(5000L, TimeUnit.MILLISECONDS)) {
            Log.w("SessionRefresh", SafeLog.scrub("Timed out initializing FlutterSecureStorage"));
            return null;
        }
        Exception error = (Exception) errorHolder.value;
        if (error != null) {
            SafeLog.e("FlutterSecureStorage init failed", error);
            return null;
        }
        return storage;
    }

    /**
     * Loads Consumer through the class loader held in target and implements it with a Proxy whose
     * handler is built from sink and mapper. It then calls addWindowLayoutInfoListener on the
     * extension by reflection. The returned registration holds the remove method, the extension
     * and that same proxy.
     */
    public ListenerRegistration registerWindowLayoutListener(Object extension, LayoutInfoSink sink, Activity activity,
            LayoutInfoMapper mapper) {
        try {
            Object[] args = new Object[2];
            args[0] = activity;
            ConsumerHandler handler = new ConsumerHandler(sink, mapper);
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = Activity.class;
            Class[] proxyInterfaces = new Class[1];
            ClassLoader classLoader = (ClassLoader) this.target;
            // The same Consumer class comes from one loader for the proxy interface and for both
            // method lookups, so the parameter types match the extension's methods.
            proxyInterfaces[0] = classLoader.loadClass("java.util.function.Consumer");
            Object consumer = Proxy.newProxyInstance(classLoader, proxyInterfaces, handler);
            Class extensionClass = extension.getClass();
            parameterTypes[1] = classLoader.loadClass("java.util.function.Consumer");
            args[1] = consumer;
            extensionClass.getMethod("addWindowLayoutInfoListener", parameterTypes).invoke(extension, args);
            Class removeTarget = extension.getClass();
            Class consumerClass = classLoader.loadClass("java.util.function.Consumer");
            Method method = removeTarget.getMethod("removeWindowLayoutInfoListener", consumerClass);
            return new ListenerRegistration(method, extension, consumer);
        } catch (Throwable th) {
            // Any reflection failure, such as a missing method, is rethrown without wrapping.
            throw rethrowUnchecked(th);
        }
    }

    @Override
    public void onStorageError(Exception error) {
        ((ReplyHandler) ((StorageTask) this.target).callback).error(error);
    }

    /**
     * Synchronized on this, like the restore check in the constructor. commit finishes the write
     * before the method returns.
     */
    public synchronized void removeEntry(String scope, String subtype) {
        String buildKey = buildKey(scope, subtype);
        SharedPreferences.Editor edit = ((SharedPreferences) this.target).edit();
        edit.remove(buildKey);
        edit.commit();
    }

    @Override
    public String peekPendingRoutingModeIntent() {
        return ((MainActivity) this.target).pendingRoutingMode;
    }

    /**
     * Returns plain text only. It gives null when there is no clip, the clip is null, or a format
     * other than plain text is requested; a null format counts as plain text. Otherwise it returns
     * the first item's text or, for a content URI, the item coerced to text.
     */
    public CharSequence readClipboardText(ClipboardFormat format) {
        PlatformController controller = (PlatformController) this.target;
        Activity activity = controller.activity;
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService("clipboard");
        boolean hasPrimaryClip = clipboardManager.hasPrimaryClip();
        // Returned when closing the descriptor fails after the text was read.
        CharSequence coerceToText = null;
        try {
            if (!hasPrimaryClip) {
                return null;
            }
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip == null || format != null && format != ClipboardFormat.PLAIN_TEXT) {
                return null;
            }
            // Only the first item of the clip is read.
            ClipData.Item itemAt = primaryClip.getItemAt(0);
            CharSequence text = itemAt.getText();
            if (text != null) {
                return text;
            }
            Uri uri = itemAt.getUri();
            if (uri == null) {
                Log.w("PlatformPlugin", "Clipboard item contained no textual content nor a URI to retrieve it from.");
                return null;
            }
            String scheme = uri.getScheme();
            if (!scheme.equals("content")) {
                Log.w("PlatformPlugin", "Clipboard item contains a Uri with scheme '" + scheme + "'that is unhandled.");
                return null;
            }
            // The descriptor's contents are never read. Opening it can throw SecurityException or
            // FileNotFoundException, both handled below, and the text itself comes from
            // coerceToText.
            AssetFileDescriptor openTypedAssetFileDescriptor =
                    activity.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
            coerceToText = itemAt.coerceToText(activity);
            if (openTypedAssetFileDescriptor != null) {
                openTypedAssetFileDescriptor.close();
            }
            return coerceToText;
        } catch (SecurityException e) {
            Log.w("PlatformPlugin", "Attempted to get clipboard data that requires additional permission(s).\nSee the exception details for which permission(s) are required, and consider adding them to your Android Manifest as described in:\nhttps://developer.android.com/guide/topics/permissions/overview", e);
            return null;
        } catch (FileNotFoundException e) {
            Log.w("PlatformPlugin", "Clipboard text was unable to be received from content URI.");
            return null;
        } catch (IOException e) {
            Log.w("PlatformPlugin", "Failed to close AssetFileDescriptor while trying to read text from URI.", e);
            return coerceToText;
        }
    }

    @Override
    public void setEnabledState(boolean enabled) {
        ((MethodChannel.Result) this.target).success(enabled);
    }

    /**
     * When the host fragment opts in through its arguments and has a host activity, the press goes
     * to that activity's dispatcher. Otherwise it goes to the controller activity's dispatcher, or
     * the activity finishes if it owns none.
     */
    public void handleBackPress() {
        PlatformController controller = (PlatformController) this.target;
        HostFragment fragment = controller.delegate;
        if (fragment != null) {
            BackCallback backCallback = fragment.backCallback;
            // The option is false when the argument is absent.
            if (fragment.arguments.getBoolean("should_automatically_handle_on_back_pressed", false)) {
                FragmentHostActivity hostActivity = fragment.getHostActivity();
                if (hostActivity != null) {
                    boolean wasEnabled = backCallback.enabled;
                    // Disable the callback so the dispatcher does not route the press back here.
                    if (wasEnabled) {
                        backCallback.setEnabled(false);
                    }
                    hostActivity.getOnBackPressedDispatcher().onBackPressed();
                    // The callback is re-enabled only if it was enabled before, which restores its
                    // earlier state either way.
                    if (wasEnabled) {
                        backCallback.setEnabled(true);
                        return;
                    }
                    return;
                }
            }
        }
        Activity activity = controller.activity;
        if (activity instanceof BackDispatcherOwner) {
            ((BackDispatcherOwner) activity).getOnBackPressedDispatcher().onBackPressed();
        } else {
            activity.finish();
        }
    }

    @Override
    public String toString() {
        // Kind 0 instances, the two mode constants, return their stored label; every other kind
        // uses the default Object text.
        switch (this.kind) {
            case 0:
                return (String) this.target;
            default:
                return super.toString();
        }
    }

    @Override
    public void reportPermissionInProgress() {
        ((MethodChannel.Result) this.target).error("permissionRequestInProgress", "Another permission request is already in progress", null);
    }

    /**
     * Starts from 5894 when no overlay is listed, or 1798 otherwise, then clears bits for each
     * overlay ordinal: ordinal 0 clears 4, ordinal 1 clears 2 and 512, and other ordinals change
     * nothing. Example: [ordinal 0] gives 1798 & ~4 = 1794, [ordinal 1] gives 1284, and both give
     * 1280.
     */
    public void applySystemUiFlags(ArrayList uiOverlays) {
        int i;
        PlatformController controller = (PlatformController) this.target;
        // Edge-to-edge is switched off first, which restores decor fitting before the new flags
        // are applied.
        if (controller.edgeToEdgeEnabled) {
            controller.edgeToEdgeEnabled = false;
            WindowFits.setDecorFitsSystemWindows(controller.activity.getWindow(), true);
        }
        if (uiOverlays.isEmpty()) {
            i = 5894;
        } else {
            i = 1798;
        }
        for (int i2 = 0; i2 < uiOverlays.size(); i2++) {
            int ordinal = ((SystemUiOverlay) uiOverlays.get(i2)).ordinal();
            if (ordinal != 0) {
                if (ordinal == 1) {
                    i &= -515;
                }
            } else {
                i &= -5;
            }
        }
        controller.systemUiFlags = i;
        controller.updateSystemUiOverlays();
    }

    /**
     * Modes 1, 2 and 3 store 1798, 3846 and 5894 and apply them through updateSystemUiOverlays.
     * Mode 4 on API 29 or newer enables edge-to-edge, clears the visibility flags, stops decor
     * fitting and reapplies the current theme without updating the overlays. Mode 4 below API 29
     * does nothing, and any other mode only leaves edge-to-edge.
     */
    public void setSystemUiMode(int mode) {
        PlatformController controller = (PlatformController) this.target;
        Activity activity = controller.activity;
        if (mode != 4 && controller.edgeToEdgeEnabled) {
            controller.edgeToEdgeEnabled = false;
            WindowFits.setDecorFitsSystemWindows(activity.getWindow(), true);
        }
        if (mode != 1) {
            if (mode != 2) {
                if (mode != 3) {
                    if (mode == 4 && Build.VERSION.SDK_INT >= 29) {
                        controller.edgeToEdgeEnabled = true;
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                        WindowFits.setDecorFitsSystemWindows(activity.getWindow(), false);
                        SystemChromeStyle currentTheme = controller.currentTheme;
                        if (currentTheme != null) {
                            controller.applyTheme(currentTheme);
                            return;
                        }
                        return;
                    }
                    return;
                }
                controller.systemUiFlags = 5894;
            } else {
                controller.systemUiFlags = 3846;
            }
        } else {
            controller.systemUiFlags = 1798;
        }
        controller.updateSystemUiOverlays();
    }

    /**
     * Maps the type's index to a View feedback constant; indices 2 and 6 both send 3. Indices 5 to
     * 7 need API 30 and are skipped on older devices, and unknown indices do nothing.
     */
    public void performHaptic(int feedbackType) {
        View decorView = ((PlatformController) this.target).activity.getWindow().getDecorView();
        switch (HapticIndex.ordinalOf(feedbackType)) {
            case 0:
                decorView.performHapticFeedback(0);
                return;
            case 1:
                decorView.performHapticFeedback(1);
                return;
            case 2:
                decorView.performHapticFeedback(3);
                return;
            case 3:
                decorView.performHapticFeedback(6);
                return;
            case 4:
                decorView.performHapticFeedback(4);
                return;
            case 5:
                if (Build.VERSION.SDK_INT >= 30) {
                    decorView.performHapticFeedback(16);
                    return;
                }
                return;
            case 6:
                if (Build.VERSION.SDK_INT >= 30) {
                    decorView.performHapticFeedback(3);
                    return;
                }
                return;
            case 7:
                if (Build.VERSION.SDK_INT >= 30) {
                    decorView.performHapticFeedback(17);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Stores kind and target exactly as given. The mode constants and the composite message-info
     * source are built this way.
     */
    public StagingLock(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 1, whose target is an inner kind 29 instance. That inner instance holds the source
     * array, generated source first and then DEFAULT_POOL, which messageInfoFor and isSupported
     * read.
     */
    public StagingLock() {
        this.kind = 1;
        SchemaCatalog catalog = SchemaCatalog.INSTANCE;
        StagingLock composite = new StagingLock(29, new MessageInfoSource[]{GeneratedInfoSource.INSTANCE, DEFAULT_POOL});
        Charset charset = ProtoInternal.UTF_8;
        this.target = composite;
    }

    /**
     * Registers a MethodChannel whose handler receives this instance, with kind choosing the
     * channel and handler code: 17 gives platform_views_2, 21 gives sensitivecontent, and any kind
     * other than 23 gives mousecursor. Kind 23 instead stores a ChannelTask on flutter/system with
     * the JSON codec and registers no handler.
     */
    public StagingLock(BinaryMessenger messenger, int kind) {
        this.kind = kind;
        switch (kind) {
            case 17: {
                CallHandler handler = new CallHandler(18, this);
                new MethodChannel(messenger, "flutter/platform_views_2", StandardMethodCodec.INSTANCE).setMethodCallHandler(handler);
                return;
            }
            case 21: {
                CallHandler handler = new CallHandler(22, this);
                new MethodChannel(messenger, "flutter/sensitivecontent", StandardMethodCodec.INSTANCE).setMethodCallHandler(handler);
                return;
            }
            case 23:
                this.target = new ChannelTask(messenger, "flutter/system", JSONMessageCodec.INSTANCE, null);
                return;
            default: {
                CallHandler handler = new CallHandler(15, this);
                new MethodChannel(messenger, "flutter/mousecursor", StandardMethodCodec.INSTANCE).setMethodCallHandler(handler);
                return;
            }
        }
    }

    public StagingLock(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 12 with a null target. The keyboard channel's handler is an adapter over this instance.
     */
    public StagingLock(BinaryMessenger bridge) {
        this.kind = 12;
        HandlerAdapter adapter = new HandlerAdapter(this);
        new MethodChannel(bridge, "flutter/keyboard", StandardMethodCodec.INSTANCE).setMethodCallHandler(adapter);
    }

    /**
     * Kind 7 keeps owner wrapped in a HandlerAdapter as its target; no channel is registered here.
     */
    public StagingLock(ChannelOwner owner) {
        this.kind = 7;
        this.target = new HandlerAdapter(owner);
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it, by means of an unchecked generic
     * cast. The return type lets callers write throw rethrowUnchecked(th) so that the statement
     * ends the path.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}
