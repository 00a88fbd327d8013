/*
 * Asks the user for the location permission chosen by wifiIdentityLocationPermission, using a
 * launcher supplied by the caller, and reports GRANTED, DENIED or PERMANENTLY_DENIED through a
 * callback. requestWifiIdentityPermission stores one pending callback and launches the request.
 * The host must then call onPermissionResult when the system answers; that call clears the pending
 * callback and classifies the outcome. dispose resolves any callback still pending as DENIED. A
 * private preferences file remembers, per permission, whether it was ever requested, so that a
 * missing rationale after an earlier request can be read as "don't ask again".
 * openAppPermissionSettings opens the app's system details screen instead.
 */
package com.obvoro.client.tunnel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionApi
import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionResult

internal class AndroidWifiIdentityPermissionController @JvmOverloads constructor(
    private val activity: Activity,
    private val isResumed: () -> Boolean,
    private val launch: (Array<String>) -> Unit,
    private val check: (String) -> Boolean =
        { permission ->
            ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED
        },
    private val rationale: (String) -> Boolean =
        { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        },
) : WifiIdentityPermissionApi {
    // Holds one boolean per permission under the key "requested_<permission>"; it is set before
    // each launch and restored only when the launch throws.
    private val preferences = activity.getSharedPreferences("wifi_identity_consent", Context.MODE_PRIVATE)
    // A single slot, so at most one request is in flight; a second request while it is set is
    // answered DENIED at once.
    private var pending: ((Result<WifiIdentityPermissionResult>) -> Unit)? = null

    fun onPermissionResult() {
        // With nothing pending, for example after dispose or a second result, the call does
        // nothing.
        val callback = pending ?: return
        pending = null
        val result = when {
            hasWifiIdentityPermission(check) -> WifiIdentityPermissionResult.GRANTED
            // If a rationale would still be shown the user can be asked again, so the answer is
            // DENIED; with no rationale the user can no longer be asked, so it is
            // PERMANENTLY_DENIED.
            wifiIdentityLocationPermission()?.let(rationale) == true ->
                WifiIdentityPermissionResult.DENIED
            else -> WifiIdentityPermissionResult.PERMANENTLY_DENIED
        }
        callback(Result.success(result))
    }

    override fun openAppPermissionSettings(): Boolean {
        // Refuses while the activity is not resumed or is ending; a failing startActivity also
        // yields false rather than throwing.
        if (!isResumed() || activity.isFinishing || activity.isDestroyed) return false
        return try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", activity.packageName, null)
                },
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun requestWifiIdentityPermission(
        callback: (Result<WifiIdentityPermissionResult>) -> Unit,
    ) {
        // A busy, paused or ending host gets DENIED without any prompt, and an existing pending
        // callback is left untouched.
        if (!isResumed() || activity.isFinishing || activity.isDestroyed || pending != null) {
            callback(Result.success(WifiIdentityPermissionResult.DENIED))
            return
        }
        if (hasWifiIdentityPermission(check)) {
            callback(Result.success(WifiIdentityPermissionResult.GRANTED))
            return
        }
        // Null only below O_MR1, where no runtime permission is asked, so the request counts as
        // granted.
        val permission = wifiIdentityLocationPermission()
            ?: run {
                callback(Result.success(WifiIdentityPermissionResult.GRANTED))
                return
            }
        val requested = "requested_$permission"
        val hadRequested = preferences.getBoolean(requested, false)
        // Asked before and no rationale offered: the user chose "don't ask again".
        if (hadRequested && !rationale(permission)) {
            callback(Result.success(WifiIdentityPermissionResult.PERMANENTLY_DENIED))
            return
        }

        // The callback is stored and the flag persisted before launching, so a result that arrives
        // during launch still finds them.
        pending = callback
        preferences.edit { putBoolean(requested, true) }
        try {
            launch(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, permission)
                } else {
                    arrayOf(permission)
                },
            )
        } catch (_: Exception) {
            // Restores the previous flag so a launch that never showed a prompt does not count as
            // asked.
            preferences.edit { putBoolean(requested, hadRequested) }
            pending = null
            callback(Result.success(WifiIdentityPermissionResult.DENIED))
        }
    }

    fun dispose() {
        val callback = pending
        // Cleared before invoking, so a callback that starts a new request is not rejected as
        // busy.
        pending = null
        callback?.invoke(Result.success(WifiIdentityPermissionResult.DENIED))
    }
}
