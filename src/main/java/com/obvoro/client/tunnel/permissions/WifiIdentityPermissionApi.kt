/*
 * Exposes two native actions to Dart over Flutter message channels: opening the app's permission
 * settings and requesting the Wi-Fi identity permission. setUp makes one channel per action under
 * a shared prefix and optional suffix; with no api it removes both handlers and returns. The
 * settings handler replies at once, while the request handler hands the api a callback and replies
 * only when that callback runs with a Result.
 */
package com.obvoro.client.tunnel.permissions

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Lets Dart open the app's permission settings and ask for the Wi-Fi identity permission. */
interface WifiIdentityPermissionApi {
    fun openAppPermissionSettings(): Boolean

    fun requestWifiIdentityPermission(callback: (Result<WifiIdentityPermissionResult>) -> Unit)

    companion object {
        val codec: MessageCodec<Any?> by lazy { WifiIdentityPermissionApiPigeonCodec() }

        /** Binds one channel per method under "<name><suffix>"; a null api clears both. */
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: WifiIdentityPermissionApi?, messageChannelSuffix: String = "") {
            // Suffix "b" gives channel names ending in ".b"; an empty suffix leaves them bare.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            val prefix = "dev.flutter.pigeon.obvoro_tunnel_api.WifiIdentityPermissionApi"
            val settings = BasicMessageChannel<Any?>(binaryMessenger, "$prefix.openAppPermissionSettings$separatedMessageChannelSuffix", codec)
            val request = BasicMessageChannel<Any?>(binaryMessenger, "$prefix.requestWifiIdentityPermission$separatedMessageChannelSuffix", codec)
            if (api == null) {
                settings.setMessageHandler(null)
                request.setMessageHandler(null)
                return
            }
            settings.setMessageHandler { _, reply ->
                reply.reply(
                    try {
                        // Catching Throwable makes any api failure go back to Dart as an error
                        // reply instead of escaping the handler.
                        WifiIdentityPermissionApi_gKt.wrapResult(api.openAppPermissionSettings())
                    } catch (error: Throwable) {
                        WifiIdentityPermissionApi_gKt.wrapError(error)
                    },
                )
            }
            // The answer comes later, once Android reports the permission result.
            request.setMessageHandler { _, reply ->
                api.requestWifiIdentityPermission { result ->
                    val error = result.exceptionOrNull()
                    // A failed Result is sent as a wrapped error; a successful one sends its
                    // WifiIdentityPermissionResult wrapped as the reply.
                    reply.reply(
                        if (error != null) {
                            WifiIdentityPermissionApi_gKt.wrapError(error)
                        } else {
                            WifiIdentityPermissionApi_gKt.wrapResult(result.getOrNull())
                        },
                    )
                }
            }
        }
    }
}
