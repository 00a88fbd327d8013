/*
 * Chooses which location permission guards Wi-Fi identity on the running API level and checks
 * whether it is held.
 */
@file:JvmName("AndroidWifiIdentityPermissionControllerKt")

package com.obvoro.client.tunnel

import android.Manifest
import android.os.Build

internal fun hasWifiIdentityPermission(check: (String) -> Boolean): Boolean {
    val permission = wifiIdentityLocationPermission()
    // Null (below O_MR1) counts as held. On API 28 the required permission is COARSE, yet FINE
    // alone still passes, because below Q fine also covers coarse.
    return permission == null || check(permission) ||
        (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                check(Manifest.permission.ACCESS_FINE_LOCATION)
            )
}

internal fun wifiIdentityLocationPermission(sdkInt: Int = Build.VERSION.SDK_INT): String? =
    when {
        sdkInt >= Build.VERSION_CODES.Q -> Manifest.permission.ACCESS_FINE_LOCATION
        sdkInt >= Build.VERSION_CODES.O_MR1 -> Manifest.permission.ACCESS_COARSE_LOCATION
        else -> null
    }
