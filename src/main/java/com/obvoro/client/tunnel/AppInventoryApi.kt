package com.obvoro.client.tunnel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import unnamed.DispatchingHandler

interface AppInventoryApi {
    fun listLaunchableApps(): List<LaunchableAppInfo>

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: AppInventoryApi?, messageChannelSuffix: String = "") {
            // Empty suffix gives no extra part; "x" gives ".x" at the end of the channel name.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isEmpty()) "" else ".$messageChannelSuffix"
            run {
                // The background task queue keeps the handler off the platform thread, and replies
                // are encoded with the shared tunnel codec.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.AppInventoryApi.listLaunchableApps$separatedMessageChannelSuffix", TunnelApi_gKt.getTunnelApiCodec(), binaryMessenger.makeBackgroundTaskQueue())
                if (api != null) {
                    channel.setMessageHandler(DispatchingHandler(3, api))
                } else {
                    // A null api unregisters the handler, so messages on this channel get no
                    // Dart-side answer.
                    channel.setMessageHandler(null)
                }
            }
        }

        /** Answers one listLaunchableApps message. */
        fun handleMessage(api: AppInventoryApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // The incoming message is ignored, and any Throwable becomes an error reply, so the
            // Dart caller always gets an answer.
            try {
                reply.reply(TunnelApi_gKt.wrapResult(api.listLaunchableApps()))
            } catch (error: Throwable) {
                reply.reply(TunnelApi_gKt.wrapError(error))
            }
        }
    }
}
