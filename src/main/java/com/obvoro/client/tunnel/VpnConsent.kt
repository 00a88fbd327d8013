/*
 * Classifies the app's VPN consent as granted, needing the system consent intent, or blocked by
 * another always-on VPN. probe calls VpnService.prepare. It maps a null result to Granted and an
 * IllegalStateException to a block with no app name. Below Android 12 it also reads the secure
 * always-on setting to name another blocking package. hasActivateVpnAppOp is a separate check that
 * reads the activate_vpn app-op instead, and tests can replace it through the override hook.
 */
package com.obvoro.client.tunnel

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.annotation.VisibleForTesting

/**
 * Результат passive-проверки права на подключение VPN.
 *
 * `null` из [android.net.VpnService.prepare] означает, что consent уже существует,
 * иначе caller сам показывает [Required.intent].
 * Эта sealed-модель не просит VPN-consent, не ждёт результат и не запускает tunnel runtime.
 */
sealed interface VpnConsent {
    data object Granted : VpnConsent
    data class Required(val intent: Intent) : VpnConsent
    /**
     * Android блокирует запуск VpnService, потому что другой VPN настроен для
     * always-on. [appName] отсутствует, если запуск блокирует legacy always-on профиль.
     */
    data class BlockedByOtherAlwaysOnVpn(val appName: String?) : VpnConsent

    fun isGranted(): Boolean = this is Granted

    companion object {
        const val OTHER_ALWAYS_ON_ERROR_CODE = "other_always_on_vpn"
        private const val OPSTR_ACTIVATE_VPN = "android:activate_vpn"

        /**
         * When set, hasActivateVpnAppOp returns this lambda's answer and never touches
         * AppOpsManager.
         */
        @VisibleForTesting
        internal var passiveAppOpOverrideForTest: ((Context) -> Boolean)? = null

        /**
         * Passive-probe права через AppOps без вызова `VpnService.prepare()`.
         */
        fun hasActivateVpnAppOp(context: Context): Boolean =
            passiveAppOpOverrideForTest?.invoke(context) ?: (context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager)?.let { opsManager ->
                runCatching {
                    // unsafeCheckOpNoThrow exists from Q onward; older releases call the
                    // deprecated checkOpNoThrow with the same arguments.
                    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        opsManager.unsafeCheckOpNoThrow(
                            OPSTR_ACTIVATE_VPN,
                            Process.myUid(),
                            context.packageName
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        opsManager.checkOpNoThrow(OPSTR_ACTIVATE_VPN, Process.myUid(), context.packageName)
                    }
                    // Only MODE_ALLOWED counts. Any other mode, a thrown exception, or a missing
                    // AppOpsManager all yield false.
                    mode == AppOpsManager.MODE_ALLOWED
                }.getOrDefault(false)
            } ?: false

        fun probe(context: Context): VpnConsent {
            val intent = try {
                VpnService.prepare(context)
            } catch (_: IllegalStateException) {
                // The exception is returned as a block right away, so the always-on setting lookup
                // below is skipped.
                Log.w("ObvoroVpnConsent", "A legacy always-on VPN profile blocks consent")
                return BlockedByOtherAlwaysOnVpn(null)
            } ?: return Granted
            // The always-on setting is consulted only below S; from S onward a non-null intent is
            // always returned as Required.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // A named other always-on app takes precedence over the consent intent, so the
                // caller receives a block instead of a prompt.
                otherAlwaysOnVpnAppName(context)?.let { return BlockedByOtherAlwaysOnVpn(it) }
            }
            return Required(intent)
        }

        /**
         * Returns null on SecurityException, when the setting is missing or blank, or when it
         * names this app itself; otherwise it returns the other app's display label.
         */
        private fun otherAlwaysOnVpnAppName(context: Context): String? = try {
            Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
        } catch (_: SecurityException) {
            null
        }?.takeIf { packageName ->
            packageName.isNotBlank() && packageName != context.packageName
        }?.let { packageName ->
            try {
                val pm = context.packageManager
                pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
            } catch (_: PackageManager.NameNotFoundException) {
                // An unresolvable package falls back to its raw package name, so the blocker is
                // still reported.
                packageName
            }
        }
    }
}
