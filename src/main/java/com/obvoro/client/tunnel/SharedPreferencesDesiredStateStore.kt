package com.obvoro.client.tunnel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import unnamed.MetricsLogger

/**
 * Keeps the desired tunnel state in SharedPreferences and, after each save or disconnect record,
 * republishes all fields to a JSON snapshot file beside an exclusive lock file, so that every
 * operation first applies any newer snapshot written by another process. Runtime bundles are
 * stored only as ciphertext from encryptedRuntimeBundles. load() drops bundles the admission check
 * rejects, and it reports DISCONNECTED when the active bundle is rejected. The default arguments
 * build the admission check and the boot-count reader from the same context.
 */
class SharedPreferencesDesiredStateStore @JvmOverloads constructor(
    context: Context,
    private val runtimeBundleAdmission: (String?) -> Boolean = { runtimeBundle ->
        NativeRuntimeBundleAdmission(context).allows(runtimeBundle)
    },
    private val bootCount: () -> Int? = { readBootCount(context) },
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
    private val processId: String = "default",
) : DesiredStateStore {
    // Falls back to the given context when applicationContext is null; it is used only to find the
    // directory for the lock and snapshot files.
    private val appContext = context.applicationContext ?: context
    // Every caller below treats a null result from write as a failure and removes the key rather
    // than storing plaintext.
    private val encryptedRuntimeBundles = EncryptedRuntimeBundleStore()

    // The instance monitor is held first, then the companion-wide inProcessLock, then the file
    // lock, always in that order.
    @Synchronized
    override fun save(state: PersistedTunnelState) {
        // mutateFile = true makes the wrapper publish a new revision and snapshot after this
        // block, even if the commit below fails.
        withCrossProcessSync(mutateFile = true) {
            // The disconnect epoch never moves backward: stored 5000 and incoming 3000 keep 5000.
            // The result is null only when neither value exists, and then the key is removed.
            val mergedUserDisconnectEpochMs = listOfNotNull(
                preferences.takeIf { it.contains(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS) }?.getLong(
                    KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS,
                    0L,
                ),
                state.latestNativeUserDisconnectEpochMs,
            ).maxOrNull()
            // Every field, including removal of the legacy plaintext bundle keys, goes into one
            // editor and one commit, so this process never leaves a half-written state.
            preferences.edit()
                .putInt(
                    KEY_CONNECTED_BOOT_COUNT,
                    if (state.desiredState == DesiredTunnelState.CONNECTED) {
                        // A boot count is kept only for CONNECTED. The live bootCount() wins, then
                        // the state's own value, else -1, which loadState reads back as null
                        // because it keeps only values >= 0.
                        bootCount() ?: state.connectedBootCount ?: -1
                    } else {
                        -1
                    },
                )
                .putLong(KEY_PAUSE_UNTIL_EPOCH_MS, state.pauseUntilEpochMs ?: 0L)
                .putString(KEY_DESIRED_STATE, state.desiredState.name)
                .putBoolean(KEY_KILL_SWITCH_ENABLED, state.killSwitchEnabled)
                .putLong(KEY_UPDATED_AT_MS, state.updatedAtMs)
                .remove(KEY_RUNTIME_BUNDLE_JSON)
                .remove(KEY_REUSABLE_RUNTIME_BUNDLE_JSON)
                .also { editor ->
                    if (mergedUserDisconnectEpochMs == null) {
                        editor.remove(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS)
                    } else {
                        editor.putLong(
                            KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS,
                            mergedUserDisconnectEpochMs,
                        )
                    }
                    // A null bundle, or a failed encryption, removes the ciphertext key instead of
                    // storing anything.
                    editor.putEncryptedRuntimeBundle(
                        KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON,
                        state.runtimeBundleJson,
                    )
                    // The reusable bundle is encrypted and stored independently of the active one.
                    editor.putEncryptedRuntimeBundle(
                        KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON,
                        state.reusableRuntimeBundleJson,
                    )
                }
                .let { editor ->
                    if (!editor.commit()) {
                        // A failed commit is only logged. The wrapper still runs
                        // writeCrossProcessFileLocked, which publishes whatever the preferences
                        // hold at that point.
                        MetricsLogger.log("Failed to persist desired tunnel state")
                    }
                }
        }
    }

    // Marks a user disconnect by setting DISCONNECTED, clearing the active bundle and keeping a
    // reusable one. It returns the stamped epoch, or 0 if the commit fails.
    @Synchronized
    override fun recordNativeUserDisconnectEpoch(epochMs: Long): Long =
        withCrossProcessSync(mutateFile = true) {
            val previousDisconnectEpochMs = preferences
                .takeIf { it.contains(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS) }
                ?.getLong(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS, 0L)
            // Stamps are strictly increasing. For example, previous 1000 with epochMs 900 gives
            // 1001, while epochMs 2000 gives 2000. With no previous value the floor is 1.
            val disconnectEpochMs = maxOf(
                epochMs,
                (previousDisconnectEpochMs ?: 0L) + 1L,
            )
            // updatedAtMs never moves backward and is at least the new disconnect epoch.
            val updatedAtMs = maxOf(
                preferences.getLong(KEY_UPDATED_AT_MS, 0L),
                disconnectEpochMs,
            )
            // The reusable bundle falls back to the active one, so the bundle being cleared
            // survives as the reusable bundle. Either read may migrate a legacy plaintext key and
            // commit that migration before the editor below.
            val existingReusableRuntimeBundle = preferences.readEncryptedRuntimeBundleOrMigrate(
                KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON,
                KEY_REUSABLE_RUNTIME_BUNDLE_JSON,
            ) ?: preferences.readEncryptedRuntimeBundleOrMigrate(
                KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON,
                KEY_RUNTIME_BUNDLE_JSON,
            )
            preferences.edit()
                .putString(KEY_DESIRED_STATE, DesiredTunnelState.DISCONNECTED.name)
                .remove(KEY_RUNTIME_BUNDLE_JSON)
                .remove(KEY_REUSABLE_RUNTIME_BUNDLE_JSON)
                .putLong(KEY_UPDATED_AT_MS, updatedAtMs)
                .putLong(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS, disconnectEpochMs)
                .also { editor ->
                    editor.putEncryptedRuntimeBundle(KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON, null)
                    // The decrypted bundle is encrypted again. If that fails, the reusable key is
                    // removed.
                    editor.putEncryptedRuntimeBundle(
                        KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON,
                        existingReusableRuntimeBundle,
                    )
                }
                .let { editor ->
                    if (!editor.commit()) {
                        MetricsLogger.log("Failed to persist native user disconnect epoch")
                        // This returns 0 from the lambda only. Because mutateFile is true, the
                        // snapshot is still written afterwards.
                        return@withCrossProcessSync 0L
                    }
                }
            disconnectEpochMs
        }

    // load takes the file lock so that it sees another process's latest snapshot. It publishes no
    // revision, but syncing or migration may still commit changes to the preferences.
    @Synchronized
    override fun load(): PersistedTunnelState = withCrossProcessSync { loadState() }

    // Every fallback path below runs block() with no cross-process sync and no snapshot write.
    // Exceptions from block() propagate and skip the snapshot write.
    private fun <T> withCrossProcessSync(
        mutateFile: Boolean = false,
        block: () -> T,
    ): T {
        // Within one JVM, overlapping FileChannel.lock calls on the same file throw instead of
        // waiting, so threads are serialized here before the file lock is taken.
        synchronized(inProcessLock) {
            // noBackupFilesDir is preferred, with filesDir as the fallback. If neither exists, the
            // operation runs in-process only.
            val baseDir = appContext.noBackupFilesDir ?: appContext.filesDir
            if (baseDir == null) {
                return block()
            }
            baseDir.mkdirs()
            val lockFile = File(baseDir, LOCK_FILE_NAME)
            val stateFile = File(baseDir, STATE_FILE_NAME)
            val raf = try {
                // The "rw" mode creates the lock file if it is missing. The lock file's contents
                // are never read.
                RandomAccessFile(lockFile, "rw")
            } catch (ioException: IOException) {
                Log.w(
                    TAG,
                    "Failed to open cross-process tunnel policy lock file; running in-process only",
                    ioException,
                )
                return block()
            }
            // Closing the RandomAccessFile through use also closes its channel, which releases the
            // lock on every exit path.
            return raf.use {
                val lock = try {
                    // This blocks until this process holds an exclusive lock over the whole file.
                    raf.channel.lock()
                } catch (ioException: IOException) {
                    Log.w(
                        TAG,
                        "Failed to acquire cross-process tunnel policy lock; running in-process only",
                        ioException,
                    )
                    return block()
                }
                lock.use {
                    // The snapshot is applied before block() so that reads and merges inside
                    // block() start from the newest cross-process state.
                    syncFromCrossProcessFileLocked(stateFile)
                    val result = block()
                    if (mutateFile) {
                        // The snapshot is rewritten only for mutating calls and only after block()
                        // returns normally.
                        writeCrossProcessFileLocked(stateFile)
                    }
                    result
                }
            }
        }
    }

    /**
     * Called while holding the lock file exclusively, before each operation. Applies a snapshot written by
     * another process into [preferences].
     */
    private fun syncFromCrossProcessFileLocked(stateFile: File) {
        // A missing, unreadable or malformed file, or one without a non-blank revision, leaves the
        // preferences untouched.
        if (!stateFile.isFile) {
            return
        }
        val parsed = runCatching { JSONObject(stateFile.readText(Charsets.UTF_8)) }.getOrNull() ?: return
        val fileRevision = parsed.optString(JSON_REVISION, "").takeIf { it.isNotBlank() } ?: return
        // lastApplied persists in the preferences. lastWrittenByThisProcess lives only in memory,
        // keyed by processId, and is lost when the process restarts.
        val lastApplied = preferences.getString(KEY_CROSS_PROCESS_REVISION, null)
        val lastWrittenByThisProcess = lastKnownRevisionByProcess[processId]
        // This revision is already applied, so the map only needs to be refreshed.
        if (lastApplied == fileRevision) {
            lastKnownRevisionByProcess[processId] = fileRevision
            return
        }
        // The preferences have no revision marker, yet this process wrote exactly this file. The
        // file is deleted and the entry is forgotten, so the local preferences stay as they are.
        val fileMatchesOurLastWrite = lastApplied == null && lastWrittenByThisProcess == fileRevision
        if (fileMatchesOurLastWrite) {
            stateFile.delete()
            lastKnownRevisionByProcess.remove(processId)
            return
        }
        // KEY_CROSS_PROCESS_REVISION is itself a preference, but it is null here, so isNotEmpty
        // counts only other keys.
        if (lastApplied == null && preferences.all.isNotEmpty() && lastWrittenByThisProcess == null) {
            // Local preferences exist but were never synced through the file; keep them as they are.
            return
        }
        // The snapshot is applied in full. Each key is copied when present and non-null and is
        // removed otherwise, so a field cleared elsewhere is also cleared here, and legacy
        // plaintext keys are always dropped.
        val editor = preferences.edit()
            .putString(KEY_CROSS_PROCESS_REVISION, fileRevision)
            .remove(KEY_RUNTIME_BUNDLE_JSON)
            .remove(KEY_REUSABLE_RUNTIME_BUNDLE_JSON)
        // JSON null, which writeCrossProcessFileLocked emits for absent keys, maps back to
        // removal.
        if (parsed.has(KEY_CONNECTED_BOOT_COUNT) && !parsed.isNull(KEY_CONNECTED_BOOT_COUNT)) {
            editor.putInt(
                KEY_CONNECTED_BOOT_COUNT,
                parsed.optInt(KEY_CONNECTED_BOOT_COUNT, -1),
            )
        } else {
            editor.remove(KEY_CONNECTED_BOOT_COUNT)
        }
        if (parsed.has(KEY_PAUSE_UNTIL_EPOCH_MS) && !parsed.isNull(KEY_PAUSE_UNTIL_EPOCH_MS)) {
            editor.putLong(KEY_PAUSE_UNTIL_EPOCH_MS, parsed.optLong(KEY_PAUSE_UNTIL_EPOCH_MS, 0L))
        } else {
            editor.remove(KEY_PAUSE_UNTIL_EPOCH_MS)
        }
        if (parsed.has(KEY_DESIRED_STATE) && !parsed.isNull(KEY_DESIRED_STATE)) {
            editor.putString(KEY_DESIRED_STATE, parsed.optString(KEY_DESIRED_STATE))
        } else {
            editor.remove(KEY_DESIRED_STATE)
        }
        if (parsed.has(KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON) &&
            !parsed.isNull(KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON)
        ) {
            editor.putString(
                KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON,
                parsed.optString(KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON),
            )
        } else {
            editor.remove(KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON)
        }
        if (parsed.has(KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON) &&
            !parsed.isNull(KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON)
        ) {
            editor.putString(
                KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON,
                parsed.optString(KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON),
            )
        } else {
            editor.remove(KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON)
        }
        if (parsed.has(KEY_KILL_SWITCH_ENABLED) && !parsed.isNull(KEY_KILL_SWITCH_ENABLED)) {
            editor.putBoolean(KEY_KILL_SWITCH_ENABLED, parsed.optBoolean(KEY_KILL_SWITCH_ENABLED, false))
        } else {
            editor.remove(KEY_KILL_SWITCH_ENABLED)
        }
        if (parsed.has(KEY_UPDATED_AT_MS) && !parsed.isNull(KEY_UPDATED_AT_MS)) {
            editor.putLong(KEY_UPDATED_AT_MS, parsed.optLong(KEY_UPDATED_AT_MS, 0L))
        } else {
            editor.remove(KEY_UPDATED_AT_MS)
        }
        if (parsed.has(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS) &&
            !parsed.isNull(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS)
        ) {
            editor.putLong(
                KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS,
                parsed.optLong(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS, 0L),
            )
        } else {
            editor.remove(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS)
        }
        // The revision is remembered only after a successful commit. On failure the preferences
        // keep their old revision, so the next call attempts the sync again.
        if (editor.commit()) {
            lastKnownRevisionByProcess[processId] = fileRevision
        }
    }

    /**
     * Called while holding the lock file exclusively. Reads current [preferences] and publishes a revision +
     * snapshot for other processes.
     */
    private fun writeCrossProcessFileLocked(stateFile: File) {
        // The counter is per JVM and the UUID keeps revisions distinct across processes. Revisions
        // are only compared for equality, never ordered.
        val revision = "rev-${revisionCounter.incrementAndGet()}-${UUID.randomUUID()}"
        // The marker is committed before the file is written. If the commit fails, no snapshot is
        // published and the map is unchanged.
        val committed = preferences.edit()
            .putString(KEY_CROSS_PROCESS_REVISION, revision)
            .commit()
        if (!committed) {
            MetricsLogger.log("Failed to persist cross-process state revision")
            return
        }
        lastKnownRevisionByProcess[processId] = revision
        // Absent keys are written as JSON null so that readers remove them instead of keeping
        // stale values.
        val root = JSONObject()
            .put(JSON_REVISION, revision)
            .put(
                KEY_CONNECTED_BOOT_COUNT,
                if (preferences.contains(KEY_CONNECTED_BOOT_COUNT)) {
                    preferences.getInt(KEY_CONNECTED_BOOT_COUNT, -1)
                } else {
                    JSONObject.NULL
                },
            )
            .put(
                KEY_PAUSE_UNTIL_EPOCH_MS,
                if (preferences.contains(KEY_PAUSE_UNTIL_EPOCH_MS)) {
                    preferences.getLong(KEY_PAUSE_UNTIL_EPOCH_MS, 0L)
                } else {
                    JSONObject.NULL
                },
            )
            .put(
                KEY_DESIRED_STATE,
                preferences.getString(KEY_DESIRED_STATE, null) ?: JSONObject.NULL,
            )
            .put(
                KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON,
                preferences.getString(KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON, null) ?: JSONObject.NULL,
            )
            .put(
                KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON,
                preferences.getString(KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON, null) ?: JSONObject.NULL,
            )
            .put(
                KEY_KILL_SWITCH_ENABLED,
                if (preferences.contains(KEY_KILL_SWITCH_ENABLED)) {
                    preferences.getBoolean(KEY_KILL_SWITCH_ENABLED, false)
                } else {
                    JSONObject.NULL
                },
            )
            .put(
                KEY_UPDATED_AT_MS,
                if (preferences.contains(KEY_UPDATED_AT_MS)) {
                    preferences.getLong(KEY_UPDATED_AT_MS, 0L)
                } else {
                    JSONObject.NULL
                },
            )
            .put(
                KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS,
                if (preferences.contains(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS)) {
                    preferences.getLong(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS, 0L)
                } else {
                    JSONObject.NULL
                },
            )
        // The snapshot is written to a temp file and then renamed over the state file. If the
        // rename fails, the state file is written directly. runCatching swallows any I/O error, so
        // the caller's result is unaffected.
        val tmpFile = File(stateFile.parentFile, "$STATE_FILE_NAME.tmp")
        runCatching {
            tmpFile.writeText(root.toString(), Charsets.UTF_8)
            if (!tmpFile.renameTo(stateFile)) {
                stateFile.writeText(root.toString(), Charsets.UTF_8)
                tmpFile.delete()
            }
        }
    }

    private fun loadState(): PersistedTunnelState {
        // A missing name, or one that matches no enum entry, defaults to DISCONNECTED.
        val desiredState = preferences.getString(KEY_DESIRED_STATE, null)
            ?.let { saved -> DesiredTunnelState.entries.firstOrNull { it.name == saved } }
            ?: DesiredTunnelState.DISCONNECTED
        // The sentinels map to null: a boot count below 0 and a pause at or below 0 both mean
        // unset.
        val connectedBootCount = preferences.getInt(KEY_CONNECTED_BOOT_COUNT, -1)
            .takeIf { it >= 0 }
        val pauseUntilEpochMs = preferences.getLong(KEY_PAUSE_UNTIL_EPOCH_MS, 0L)
            .takeIf { it > 0L }
        // Reading can migrate a legacy plaintext value and commit that change as a side effect.
        val encryptedRuntimeBundleJson = preferences.readEncryptedRuntimeBundleOrMigrate(
            KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON,
            KEY_RUNTIME_BUNDLE_JSON,
        )
        val killSwitchEnabled = preferences.getBoolean(KEY_KILL_SWITCH_ENABLED, false)
        val updatedAtMs = preferences.getLong(KEY_UPDATED_AT_MS, 0L)
        // This uses the same fallback as recordNativeUserDisconnectEpoch: with no reusable bundle,
        // the active bundle is reported as reusable.
        val encryptedReusableRuntimeBundleJson = preferences.readEncryptedRuntimeBundleOrMigrate(
            KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON,
            KEY_REUSABLE_RUNTIME_BUNDLE_JSON,
        ) ?: preferences.readEncryptedRuntimeBundleOrMigrate(
            KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON,
            KEY_RUNTIME_BUNDLE_JSON,
        )
        val persisted = PersistedTunnelState(
            desiredState = desiredState,
            runtimeBundleJson = encryptedRuntimeBundleJson,
            killSwitchEnabled = killSwitchEnabled,
            updatedAtMs = updatedAtMs,
            reusableRuntimeBundleJson = encryptedReusableRuntimeBundleJson,
            latestNativeUserDisconnectEpochMs = preferences
                .takeIf { it.contains(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS) }
                ?.getLong(KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS, 0L),
            pauseUntilEpochMs = pauseUntilEpochMs,
            connectedBootCount = connectedBootCount,
        )
        // The check also receives a null active bundle. A rejection reports DISCONNECTED even when
        // CONNECTED is stored, and the stored preferences are not changed.
        val safeDesiredState = if (runtimeBundleAdmission(persisted.runtimeBundleJson)) {
            persisted.desiredState
        } else {
            DesiredTunnelState.DISCONNECTED
        }
        // Each bundle is kept only if admitted. A null bundle stays null without the check being
        // called again.
        return persisted.copy(
            desiredState = safeDesiredState,
            runtimeBundleJson = persisted.runtimeBundleJson?.takeIf(runtimeBundleAdmission),
            reusableRuntimeBundleJson = persisted.reusableRuntimeBundleJson
                ?.takeIf(runtimeBundleAdmission),
        )
    }

    // Shared by save and recordNativeUserDisconnectEpoch. It only stages changes on the editor,
    // and the caller commits.
    private fun SharedPreferences.Editor.putEncryptedRuntimeBundle(
        keystoreKey: String,
        runtimeBundleJson: String?,
    ) {
        if (runtimeBundleJson == null) {
            remove(keystoreKey)
            return
        }
        val encrypted = encryptedRuntimeBundles.write(runtimeBundleJson)
        if (encrypted == null) {
            remove(keystoreKey)
        } else {
            putString(keystoreKey, encrypted)
        }
    }

    // This returns decrypted ciphertext when it is available. Otherwise it moves a legacy
    // plaintext value into encrypted form with its own commit, and it returns the plaintext only
    // if both the encryption and the commit succeed.
    private fun SharedPreferences.readEncryptedRuntimeBundleOrMigrate(
        keystoreKey: String,
        legacyKey: String,
    ): String? {
        // A null result, whether from a missing or an undecryptable ciphertext, falls through to
        // the legacy key.
        encryptedRuntimeBundles.read(getString(keystoreKey, null))?.let { return it }
        val plaintext = getString(legacyKey, null) ?: return null
        val encrypted = encryptedRuntimeBundles.write(plaintext)
        // The legacy key is removed even when encryption fails, so that plaintext is deleted and
        // null is returned.
        val migratedEditor = edit().remove(legacyKey)
        if (encrypted != null) {
            migratedEditor.putString(keystoreKey, encrypted)
        }
        return if (migratedEditor.commit()) {
            // A null encryption returns null even though the commit succeeded.
            encrypted?.let { plaintext }
        } else {
            MetricsLogger.log("Failed to migrate encrypted runtime bundle")
            null
        }
    }

    // Companion state is shared by every instance in the process.
    companion object {
        private const val TAG = "TunnelPolicyStore"
        private const val PREFERENCES_NAME = "obvoro_tunnel_policy"
        private const val KEY_CONNECTED_BOOT_COUNT = "connected_boot_count"
        private const val KEY_PAUSE_UNTIL_EPOCH_MS = "pause_until_epoch_ms"
        private const val KEY_DESIRED_STATE = "desired_state"
        private const val KEY_RUNTIME_BUNDLE_JSON = "runtime_bundle_json"
        /**
         * These preference keys double as field names in the JSON snapshot file.
         */
        private const val KEY_ENCRYPTED_RUNTIME_BUNDLE_JSON = "runtime_bundle_ciphertext"
        private const val KEY_REUSABLE_RUNTIME_BUNDLE_JSON = "reusable_runtime_bundle_json"
        private const val KEY_ENCRYPTED_REUSABLE_RUNTIME_BUNDLE_JSON =
            "reusable_runtime_bundle_ciphertext"
        private const val KEY_KILL_SWITCH_ENABLED = "kill_switch_enabled"
        private const val KEY_UPDATED_AT_MS = "updated_at_ms"
        private const val KEY_LATEST_NATIVE_USER_DISCONNECT_EPOCH_MS =
            "latest_native_user_disconnect_epoch_ms"
        /**
         * This is stored inside the preferences themselves, so it is cleared or kept together with
         * the data it marks.
         */
        private const val KEY_CROSS_PROCESS_REVISION = "cross_process_revision"
        private const val LOCK_FILE_NAME = "obvoro_tunnel_policy.lock"
        /**
         * This is the only public constant, unlike the other names.
         */
        const val STATE_FILE_NAME = "obvoro_tunnel_policy.state.json"
        private const val JSON_REVISION = "revision"

        private val inProcessLock = Any()
        private val revisionCounter = AtomicLong(0)
        /**
         * Instances built with the default processId share one entry in this map.
         */
        private val lastKnownRevisionByProcess = mutableMapOf<String, String>()
        private fun readBootCount(context: Context): Int? = TunnelBootIdentity.INSTANCE.read(context)
    }
}
