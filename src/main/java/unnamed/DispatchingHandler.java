/*
 * Multiplexes many small callback roles onto one class: each instance carries an integer kind and
 * a target object, and the switching methods use kind to pick how to cast target and what to
 * forward to it. The roles include posting tunnel commands, protecting sockets, answering Flutter
 * message and method-channel calls, handling task completion, creating instances reflectively,
 * uploading gzip JSON batches over HTTP, and maintaining the local event database. A caller must
 * pair each kind with a target of the type that the matching branch casts to; otherwise the method
 * throws a ClassCastException when it runs. send, onKeyEvent and onMethodCall do not switch on
 * kind and each assume one fixed target type.
 */
package unnamed;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.obvoro.client.MainActivity;
import com.obvoro.client.tunnel.AppInventoryApi;
import com.obvoro.client.tunnel.ObvoroVpnService;
import com.obvoro.client.tunnel.TunnelCommandPoster;
import com.obvoro.client.tunnel.engine.AndroidLibXrayRuntime;
import com.obvoro.client.tunnel.engine.AndroidLibXrayRuntimeKt;
import com.obvoro.client.tunnel.engine.AndroidXrayProtectedSocketCallback;
import com.obvoro.client.tunnel.engine.AndroidXraySocketProtector;
import com.obvoro.client.tunnel.engine.FileDescriptorSocketProtector;
import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * Implements eleven interfaces, but the role an instance really plays depends on kind and target,
 * since every switch falls through to a default branch for kinds it does not name.
 */
public final class DispatchingHandler implements TaskSink, AndroidXraySocketProtector, AndroidXrayProtectedSocketCallback, ResponseSink, Cancelable, ResultListener, Disposer, KeyListener, TunnelCommandPoster, FileDescriptorSocketProtector, Completable {
    /**
     * Selector read by the switching methods; a value a switch does not list goes to that switch's
     * default branch.
     */
    public final int kind;
    /**
     * Receiver of the forwarded call; its runtime type must match the cast in whichever branch
     * kind selects.
     */
    public final Object target;

    /**
     * Fixes kind to 9 so that onComplete reports a task's outcome to this Flutter result; the
     * plugin argument is not stored.
     */
    public DispatchingHandler(MessagingPlugin plugin, MethodChannel.Result result) {
        this.kind = 9;
        this.target = result;
    }

    public DispatchingHandler(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final boolean post(Function0 command) {
        switch (this.kind) {
            default: {
                return ObvoroVpnService.postCommand((Handler) this.target, command);
            }
        }
    }

    /**
     * Performs one upload using the backend config in target (read timeout and encoder) and the
     * request's URL, optional cookie, optional API key and batch. Returns the status, plus a
     * redirect URL for 301/302/307, or the next-request delay and any NID cookie for a 200.
     */
    public final BackendResponse send(BackendRequest backendRequest) throws IOException {
        BackendConfig backendConfig = (BackendConfig) this.target;
        URL uRL = (URL) backendRequest.store;
        String tag = CctLogger.tagFor("CctTransportBackend");
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", uRL));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) uRL.openConnection();
        // The connect timeout is fixed at 30 s, while the read timeout comes from the config.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backendConfig.readTimeout);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed here; the status and the Location value go back to the caller
        // instead.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/5.0.0 android/");
        // Declares a gzip body to match the GZIPOutputStream wrapper below.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String cookie = (String) backendRequest.cookie;
        if (cookie != null) {
            // The stored value is sent back under the name NID, the same name that is parsed out
            // of Set-Cookie on success.
            httpURLConnection.setRequestProperty("Cookie", "NID=".concat(cookie));
        }
        String apiKey = (String) backendRequest.apiKey;
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Both streams are closed before the response is read; failures while writing map to 500 or 400.
        try (OutputStream outputStream = httpURLConnection.getOutputStream();
             OutputStream gZIPOutputStream = new GZIPOutputStream(outputStream)) {
            RequestHolder dataEncoder = backendConfig.dataEncoder;
            EncoderConfig encoderConfig = (EncoderConfig) dataEncoder.encoderConfig;
            // The encoder writes through a BufferedWriter over the gzip stream, and that writer is
            // never closed, so the explicit flush below is what moves buffered text into gzip
            // before try-with-resources closes gzip and then the raw stream.
            JsonEncoderContext jsonEncoderContext = new JsonEncoderContext(
                    new BufferedWriter(new OutputStreamWriter(gZIPOutputStream)),
                    encoderConfig.objectEncoders,
                    encoderConfig.valueEncoders,
                    encoderConfig.fallbackEncoder,
                    encoderConfig.ignoreNullValues);
            jsonEncoderContext.add((BatchRequest) backendRequest.writer);
            jsonEncoderContext.finish();
            jsonEncoderContext.jsonWriter.flush();
        } catch (ConnectException | UnknownHostException exception) {
            CctLogger.error("CctTransportBackend", "Couldn't open connection, returning with 500", exception);
            return new BackendResponse(500, null, 0L, null);
        } catch (EncodeFailure | IOException exception) {
            CctLogger.error("CctTransportBackend", "Couldn't encode request, returning with 400", exception);
            return new BackendResponse(400, null, 0L, null);
        }
        // Blocks until the server's status arrives; the body has already been fully written and
        // closed.
        int n2 = httpURLConnection.getResponseCode();
        String statusTag = CctLogger.tagFor("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", n2));
        }
        CctLogger.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        CctLogger.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Any status other than the three redirect codes and 200 returns at once without reading
        // the body; for example, 503 yields (503, null, 0, null).
        if (n2 != 302 && n2 != 301 && n2 != 307) {
            if (n2 != 200) {
                return new BackendResponse(n2, null, 0L, null);
            }
            // The body is gunzipped only when the response's Content-Encoding is exactly gzip;
            // otherwise it is read as is.
            try (InputStream inputStream = httpURLConnection.getInputStream();
                 InputStream inputStream2 = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))
                         ? new GZIPInputStream(inputStream)
                         : inputStream) {
                // The parsed upload response supplies the delay before the next request, which
                // goes into the returned response.
                long nextRequestMillis = UploadResponse.parse(new BufferedReader(new InputStreamReader(inputStream2))).nextRequestMillis;
                String setCookie = httpURLConnection.getHeaderField("Set-Cookie");
                String nid = null;
                if (setCookie != null) {
                    // Take the value of the first NID cookie.
                    for (String part : setCookie.split(";")) {
                        // A split limit of 2 keeps any '=' inside the value; for example, "
                        // NID=a=b" gives the name NID and the value a=b.
                        String[] pair = part.trim().split("=", 2);
                        if (pair.length == 2 && pair[0].equals("NID")) {
                            nid = pair[1];
                            break;
                        }
                    }
                }
                return new BackendResponse(n2, null, nextRequestMillis, nid);
            }
        }
        // The redirect target comes from the Location header; the response carries it with a zero
        // delay and no cookie.
        String location = httpURLConnection.getHeaderField("Location");
        URL redirect = new URL(location);
        return new BackendResponse(n2, redirect, 0L, null);
    }

    @Override
    public final Object cleanup() {
        switch (this.kind) {
            case 20: {
                // The target is a holder whose store field is the helper that owns both the
                // database and the clock.
                EventStoreHelper eventStoreHelper = (EventStoreHelper) ((StoreHolder) this.target).store;
                SQLiteDatabase sQLiteDatabase = eventStoreHelper.getDatabase();
                // Both statements run in one transaction, so the delete and the timestamp update
                // commit together or roll back together if either throws.
                sQLiteDatabase.beginTransaction();
                try {
                    sQLiteDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The current clock time is concatenated into the SQL text as a number rather
                    // than bound as a parameter.
                    sQLiteDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStoreHelper.clock.getTime()).execute();
                    sQLiteDatabase.setTransactionSuccessful();
                } finally {
                    sQLiteDatabase.endTransaction();
                }
                return null;
            }
            default: {
                // In this branch, the request's store is the database helper and its writer is the
                // scheduler that receives each context.
                BackendRequest backendRequest = (BackendRequest) this.target;
                SQLiteDatabase sQLiteDatabase = ((EventStoreHelper) backendRequest.store).getDatabase();
                sQLiteDatabase.beginTransaction();
                ArrayList<Object> contexts;
                try {
                    // Joining with events and using DISTINCT returns only contexts that at least
                    // one event references, one row per context; column 0 (the id) is not read.
                    Cursor cursor = sQLiteDatabase.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                    try {
                        contexts = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            EventContextBuilder builder = PersistedEvent.builder();
                            builder.setBackendName(cursor.getString(1));
                            builder.priority = PriorityMapper.forValue(cursor.getInt(2));
                            String string = cursor.getString(3);
                            // Extras are stored as Base64 text and decoded with default flags; a
                            // NULL column stays null rather than becoming an empty array.
                            builder.extras = string == null ? null : Base64.decode(string, 0);
                            contexts.add(builder.build());
                        }
                    } finally {
                        cursor.close();
                    }
                    // Marked successful only after the cursor is closed; any exception before this
                    // point rolls the read transaction back and propagates.
                    sQLiteDatabase.setTransactionSuccessful();
                } finally {
                    sQLiteDatabase.endTransaction();
                }
                // Scheduling runs after the transaction has ended, so no database transaction is
                // open during the scheduler calls; each context is passed with the arguments 1 and
                // false.
                for (Object context : contexts) {
                    ((EventContextBuilder) backendRequest.writer).schedule((PersistedEvent) context, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public final void accept(Object object) {
        MainActivity.Companion digestPattern;
        switch (this.kind) {
            case 12: {
                ValueHandler handler = (ValueHandler) this.target;
                digestPattern = MainActivity.Companion;
                handler.invoke(object);
                return;
            }
            case 14: {
                ValueListener listener = (ValueListener) this.target;
                digestPattern = MainActivity.Companion;
                listener.invoke(object);
                return;
            }
            default: {
                ValueListener listener = (ValueListener) this.target;
                digestPattern = MainActivity.Companion;
                listener.invoke(object);
                return;
            }
        }
    }

    @Override
    public final void dispatch(Object message, BasicMessageChannel.Reply callback) {
        switch (this.kind) {
            case 0: {
                AndroidInitialAttemptApi.Companion.handleMessage((AndroidInitialAttemptApi) this.target, message, callback);
                return;
            }
            case 3: {
                AppInventoryApi.Companion.handleMessage((AppInventoryApi) this.target, message, callback);
                return;
            }
            default: {
                RequestHolder requestHolder = (RequestHolder) this.target;
                List list;
                try {
                    // Catches Throwable, so even Errors raised while building the payload become
                    // an error reply instead of escaping the message handler.
                    list = CollectionsKt.listOf(requestHolder.getPayload());
                } catch (Throwable throwable) {
                    List patterns = RedactionRules.patterns;
                    String errorMessage = throwable.getMessage();
                    // A blank message counts as absent, so the reply falls back to the exception's
                    // simple class name.
                    if (errorMessage != null && StringsKt.isBlank(errorMessage)) {
                        errorMessage = null;
                    }
                    String string;
                    if (errorMessage != null) {
                        // Scrub sensitive fragments and cap the length before the message leaves native code.
                        String redacted = ((Regex) patterns.get(0)).replace(errorMessage, (Function1) new MatchReplacer(19));
                        redacted = ((Regex) patterns.get(1)).replace(redacted, (Function1) new MatchReplacer(20));
                        redacted = ((Regex) patterns.get(2)).replace(redacted, (Function1) new MatchReplacer(21));
                        string = ((Regex) patterns.get(3)).replace(redacted, "<redacted-url>");
                        // Caps the length; for example, a 620-character result keeps its first 500
                        // characters and gains an ellipsis, 501 characters in total.
                        if (string.length() > 500) {
                            string = StringsKt.take(string, 500).concat("\u2026");
                        }
                    } else {
                        string = throwable.getClass().getSimpleName();
                    }
                    // Error reply layout: the exception's simple class name, then the scrubbed
                    // message (or the class name again), then a fixed marker string.
                    String[] arrstring = new String[]{throwable.getClass().getSimpleName(), string, "native_error_redacted"};
                    list = ArraysKt.asList(arrstring);
                }
                callback.reply(list);
                return;
            }
        }
    }

    @Override
    public final boolean protect(int n) {
        switch (this.kind) {
            case 1: {
                return AndroidLibXrayRuntime.protectSocket((AndroidLibXrayRuntime) this.target, n);
            }
            case 2: {
                return AndroidLibXrayRuntimeKt.protectSocket((AndroidXraySocketProtector) this.target, n);
            }
            default: {
                return ObvoroVpnService.protectSocket((ObvoroVpnService) this.target, n);
            }
        }
    }

    @Override
    public final Object createInstance() {
        switch (this.kind) {
            case 5: {
                Constructor constructor = (Constructor) this.target;
                Object instance = null;
                try {
                    // An empty argument array matches the no-argument contract stated in the error
                    // messages below.
                    instance = constructor.newInstance(new Object[0]);
                } catch (InstantiationException exception) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", exception);
                } catch (InvocationTargetException exception) {
                    // Unwraps InvocationTargetException so that the exception thrown by the
                    // constructor itself becomes the cause.
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", exception.getCause());
                } catch (IllegalAccessException exception) {
                    ReflectionErrors reflectionErrors = ReflectionHelper.reflectionErrors;
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", exception);
                }
                return instance;
            }
            default: {
                Class type = (Class) this.target;
                try {
                    // Every exception the allocator throws is wrapped in a RuntimeException that
                    // names the type, so callers see one failure type.
                    return UnsafeAllocators.allocator.newInstance(type);
                } catch (Exception exception) {
                    throw new RuntimeException("Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", exception);
                }
            }
        }
    }

    @Override
    public final void onComplete(Task task) {
        MainActivity.Companion digestPattern;
        switch (this.kind) {
            case 23: {
                ((PendingOperation) this.target).completion.complete(null);
                return;
            }
            case 22: {
                IntentCompleter.complete((Intent) this.target);
                return;
            }
            case 16: {
                Releasable releasable = (ReleasableResource) this.target;
                digestPattern = MainActivity.Companion;
                releasable.close();
                return;
            }
            case 13: {
                CloseableHandle handle = (CloseableHandle) this.target;
                digestPattern = MainActivity.Companion;
                handle.close();
                return;
            }
            case 9: {
                // On success the task's result passes straight through; on failure the error is
                // reported under the code firebase_messaging together with a details map.
                MethodChannel.Result methodResult = (MethodChannel.Result) this.target;
                if (task.isSuccessful()) {
                    methodResult.success(task.getResult());
                    return;
                }
                Throwable exception = task.getException();
                String errorMessage = exception != null ? exception.getMessage() : null;
                HashMap<String, Object> details = new HashMap<>();
                // details always holds code "unknown" plus the exception message, or a fixed
                // fallback text when the task has no exception; in that case the top-level message
                // is null but details still carries the fallback.
                details.put("code", "unknown");
                if (exception != null) {
                    details.put("message", exception.getMessage());
                } else {
                    details.put("message", "An unknown error has occurred.");
                }
                methodResult.error("firebase_messaging", errorMessage, details);
                return;
            }
            default: {
                ((ScheduledFuture) this.target).cancel(false);
            }
        }
    }

    @Override
    public final void onKeyEvent(Object object) {
        DispatchingHandler handler = (DispatchingHandler) this.target;
        boolean bl = false;
        if (object != null) {
            try {
                bl = ((JSONObject) object).getBoolean("handled");
            } catch (JSONException jSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + jSONException);
            }
        }
        ((KeyEventCallback) handler.target).onHandled(bl);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        UpdateController controller = (UpdateController) this.target;
        MainActivity.Companion digestPattern = MainActivity.Companion;
        String method = call.method;
        switch (method) {
            case "getSnapshot": {
                Map snapshot = controller.state;
                ((MethodChannel.Result) result).success(snapshot);
                return;
            }
            case "installStagedUpdate": {
                // Digests are trimmed and lowercased with Locale.ROOT so that case and the device
                // locale do not affect comparison; a missing sha256 becomes an empty string.
                String shaArgument = (String) call.argument("sha256");
                String sha256 = null;
                if (shaArgument != null) {
                    sha256 = StringsKt.trim(shaArgument).toString().toLowerCase(Locale.ROOT);
                }
                if (sha256 == null) {
                    sha256 = "";
                }
                String certArgument = (String) call.argument("signingCertSha256");
                String signingCertSha256 = null;
                if (certArgument != null) {
                    signingCertSha256 = StringsKt.trim(certArgument).toString().toLowerCase(Locale.ROOT);
                    // Unlike sha256, a blank signing-certificate digest becomes null, which leaves
                    // that value unset instead of passing an empty string.
                    if (signingCertSha256.length() <= 0) {
                        signingCertSha256 = null;
                    }
                }
                Number number = (Number) call.argument("versionCode");
                // Accepts any Number from the channel; for example, an Integer 42 becomes the Long
                // 42, and an absent value stays null.
                Long versionCode = number != null ? Long.valueOf(number.longValue()) : null;
                String versionArgument = (String) call.argument("version");
                String version = "";
                if (versionArgument != null) {
                    version = StringsKt.trim(versionArgument).toString();
                }
                // The staged APK path is built from the sanitized version inside the cache's
                // updates directory, so it must match the name the staging step wrote.
                String fileVersion = UpdateController.safeFileName(version);
                File updatesDir = new File(controller.activity.getCacheDir(), "updates");
                File apkFile = new File(updatesDir, "obvoro-" + fileVersion + ".apk");
                // Installation proceeds only when that file exists and is non-empty, and it then
                // runs on the controller's executor instead of the calling thread.
                if (apkFile.isFile() && apkFile.length() > 0L) {
                    controller.executor.execute(new LaunchRunnable(controller, apkFile, sha256, signingCertSha256, versionCode, version, (MethodChannel.Result) result));
                    return;
                }
                // When the file is missing or empty, the reply is the error code
                // staged_apk_missing and nothing runs in the background.
                String errorMessage = "No verified APK is staged for version " + version + ".";
                ((MethodChannel.Result) result).error("staged_apk_missing", errorMessage, null);
                return;
            }
            case "stageUpdate": {
                String urlArgument = (String) call.argument("downloadUrl");
                String trimmedUrl = urlArgument != null ? StringsKt.trim(urlArgument).toString() : null;
                // A missing or blank download URL is passed on as an empty string; this method
                // does not check it further.
                String downloadUrl = trimmedUrl == null ? "" : trimmedUrl;
                String shaArgument = (String) call.argument("sha256");
                String sha256 = null;
                if (shaArgument != null) {
                    sha256 = StringsKt.trim(shaArgument).toString().toLowerCase(Locale.ROOT);
                }
                if (sha256 == null) {
                    sha256 = "";
                }
                String certArgument = (String) call.argument("signingCertSha256");
                String signingCertSha256 = null;
                if (certArgument != null) {
                    signingCertSha256 = StringsKt.trim(certArgument).toString().toLowerCase(Locale.ROOT);
                    if (signingCertSha256.length() <= 0) {
                        signingCertSha256 = null;
                    }
                }
                Number number = (Number) call.argument("versionCode");
                Long versionCode = number != null ? Long.valueOf(number.longValue()) : null;
                String versionArgument = (String) call.argument("version");
                String trimmedVersion = versionArgument != null ? StringsKt.trim(versionArgument).toString() : null;
                String version = trimmedVersion == null ? "" : trimmedVersion;
                Boolean autoInstall = (Boolean) call.argument("autoInstall");
                // A missing autoInstall argument counts as false; the controller receives result
                // and answers it.
                controller.requestUpdate(downloadUrl, sha256, signingCertSha256, versionCode, version, autoInstall != null ? autoInstall.booleanValue() : false, result);
                return;
            }
            case "getUpdateEnvironment": {
                File updatesDir = new File(controller.activity.getCacheDir(), "updates");
                // listFiles returns null when the directory does not exist, which leaves stagedApk
                // null.
                File[] files = updatesDir.listFiles();
                File stagedApk = null;
                if (files != null) {
                    // First complete APK; partial downloads are skipped.
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".apk") && !file.getName().endsWith(".apk.part")) {
                            stagedApk = file;
                            break;
                        }
                    }
                }
                PackageManager packageManager = controller.activity.getPackageManager();
                String packageName = controller.activity.getPackageName();
                // packageInfo may be null, and then the installed version code, version name and
                // certificate entries are all null.
                PackageInfo packageInfo = UpdateController.getPackageInfoOrNull(packageManager, packageName);
                Pair isWifiOrUnmetered = new Pair("isWifiOrUnmetered", controller.hasUnmeteredNetwork());
                Pair canRequestPackageInstalls = new Pair("canRequestPackageInstalls", controller.canRequestPackageInstalls());
                Pair supportedAbis = new Pair("supportedAbis", ArraysKt.toList(Build.SUPPORTED_ABIS));
                Pair stagedApkPath = new Pair("stagedApkPath", stagedApk != null ? stagedApk.getAbsolutePath() : null);
                ApplicationInfo applicationInfo = controller.activity.getApplicationInfo();
                Pair installedApkPath = new Pair("installedApkPath", applicationInfo != null ? applicationInfo.sourceDir : null);
                Pair installedVersionCode = new Pair("installedVersionCode", packageInfo != null ? Long.valueOf(UpdateController.versionCodeOf(packageInfo)) : null);
                Pair installedVersionName = new Pair("installedVersionName", packageInfo != null ? packageInfo.versionName : null);
                // Only the first signing hash is reported; with no hashes it is null.
                String installedCert = packageInfo != null ? (String) kotlin.collections.CollectionsKt.firstOrNull(UpdateController.signingHashes(packageInfo)) : null;
                // The map also exposes the updates directory path and the controller's last state,
                // so the caller can compare them with the snapshot.
                Map environment = MapsKt.mapOf(new Pair[]{
                        isWifiOrUnmetered,
                        canRequestPackageInstalls,
                        supportedAbis,
                        stagedApkPath,
                        installedApkPath,
                        installedVersionCode,
                        installedVersionName,
                        new Pair("installedSigningCertSha256", installedCert),
                        new Pair("cacheUpdatesDir", updatesDir.getAbsolutePath()),
                        new Pair("lastSnapshot", controller.state)});
                ((MethodChannel.Result) result).success(environment);
                return;
            }
            case "computeFileSha256": {
                String pathArgument = (String) call.argument("path");
                String path = pathArgument != null ? StringsKt.trim(pathArgument).toString() : "";
                // An empty or whitespace-only path is rejected before any background work is
                // queued.
                if (path.length() == 0) {
                    ((MethodChannel.Result) result).error("invalid_path", "File path is required.", null);
                    return;
                }
                // Hashing runs on the executor, and the copier receives result so it can answer
                // once the digest is ready.
                controller.executor.execute(new FileCopier(controller, path, (MethodChannel.Result) result, 0));
                return;
            }
            case "openUnknownSourcesSettings": {
                // Passes the controller's Boolean straight through as the success value.
                Boolean opened = controller.openInstallSourceSettings();
                ((MethodChannel.Result) result).success(opened);
                return;
            }
            default:
                break;
        }
        ((MethodChannel.Result) result).notImplemented();
    }
}
