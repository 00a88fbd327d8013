/*
 * Lists every installed app that declares a launcher activity, for the Flutter app-inventory API.
 */
package com.obvoro.client.tunnel

import android.content.Context
import android.content.Intent

/** The launchable apps the package manager knows, one entry per package, sorted by label. */
class PackageManagerAppInventory(private val context: Context) : AppInventoryApi {
    override fun listLaunchableApps(): List<LaunchableAppInfo> {
        val packageManager = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // distinctBy keeps the first match, so an app with several launcher activities appears
        // once, under the label of its first one. Sorting on the lowercased label ignores case,
        // e.g. "alpha" sorts before "Beta".
        return packageManager.queryIntentActivities(launcher, 0)
            .map { info -> LaunchableAppInfo(info.activityInfo.packageName, info.loadLabel(packageManager).toString()) }
            .distinctBy { it.packageId }
            .sortedBy { it.label.lowercase() }
    }
}
