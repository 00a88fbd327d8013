/*
 * Links a Flutter message channel to a native handler that releases a failed first connect attempt
 * by its ID. setUp installs a DispatchingHandler on the channel, or removes the handler when api
 * is null. handleMessage unpacks the argument list, calls the api and replies with a one-element
 * list holding the Boolean or a wrapped error.
 */
package com.obvoro.client.tunnel.initial

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import unnamed.DispatchingHandler

/** Lets Dart release a failed first connect attempt. */
interface AndroidInitialAttemptApi {
    fun releaseFailedInitialAttempt(attemptId: String): Boolean

    companion object {
        val codec: MessageCodec<Any?> by lazy { AndroidInitialAttemptApiPigeonCodec() }

        /** Binds the channel "...AndroidInitialAttemptApi.releaseFailedInitialAttempt<suffix>"; a null api clears it. */
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: AndroidInitialAttemptApi?, messageChannelSuffix: String = "") {
            // Suffix "b" appends ".b" to the channel name and an empty suffix appends nothing, so
            // the Dart side must register with the same suffix.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            val channel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.obvoro_tunnel_api.AndroidInitialAttemptApi.releaseFailedInitialAttempt$separatedMessageChannelSuffix",
                codec,
            )
            if (api != null) {
                channel.setMessageHandler(DispatchingHandler(0, api))
            } else {
                channel.setMessageHandler(null)
            }
        }

        /** Expects [attemptId]; any failure is answered as a redacted error list. */
        fun handleMessage(api: AndroidInitialAttemptApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> =
                try {
                    // A message that is not a list, an empty list or a non-String ID throws here
                    // and is answered as an error.
                    val args = message as List<*>
                    listOf(api.releaseFailedInitialAttempt(args[0] as String))
                } catch (error: Throwable) {
                    AndroidInitialAttemptApi_gKt.wrapError(error)
                }
            reply.reply(wrapped)
        }
    }
}
