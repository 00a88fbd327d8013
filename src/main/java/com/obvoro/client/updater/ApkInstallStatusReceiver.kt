/*
 * Passes each package-installer status broadcast, with its possibly null intent and the receiving
 * context, straight to PackageInstallHelper.handleInstallStatus.
 */
package com.obvoro.client.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.PackageInstallHelper

/** Receives the package installer's session status and records the outcome. */
class ApkInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        PackageInstallHelper.handleInstallStatus(context, intent)
    }
}
