/*
 * Exposes three host operations to the Flutter side over message channels. setUp binds one
 * BasicMessageChannel per method, all sharing the lazily built codec. Each handler ignores the
 * message body, calls the implementation and replies with a list holding the result, or with
 * whatever TunnelApi_gKt.wrapError builds if the call throws. A null implementation clears all
 * three handlers.
 */
package com.obvoro.client.tunnel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

interface QuickConnectHostApi {
  fun consumeOpenConnectIntent(): Boolean
  fun peekPendingRoutingModeIntent(): String?
  fun clearPendingRoutingModeIntent()

  companion object {
    /** The codec used by QuickConnectHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      QuickConnectApiPigeonCodec()
    }
    /** Sets up an instance of `QuickConnectHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: QuickConnectHostApi?, messageChannelSuffix: String = "") {
      // An empty suffix leaves the channel names unchanged, while a suffix such as "a" appends
      // ".a", so each suffix yields a separate set of channels on the same messenger.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val backendRequest = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.QuickConnectHostApi.consumeOpenConnectIntent$separatedMessageChannelSuffix", codec, null)
        if (api != null) {
          backendRequest.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // A successful call is replied as a one-element list, e.g. [true], and catching
              // Throwable turns any failure into a reply.
              listOf(api.consumeOpenConnectIntent())
            } catch (exception: Throwable) {
              TunnelApi_gKt.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          backendRequest.setMessageHandler(null)
        }
      }
      run {
        val backendRequest = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.QuickConnectHostApi.peekPendingRoutingModeIntent$separatedMessageChannelSuffix", codec, null)
        if (api != null) {
          backendRequest.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.peekPendingRoutingModeIntent())
            } catch (exception: Throwable) {
              TunnelApi_gKt.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          backendRequest.setMessageHandler(null)
        }
      }
      run {
        val backendRequest = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.QuickConnectHostApi.clearPendingRoutingModeIntent$separatedMessageChannelSuffix", codec, null)
        if (api != null) {
          backendRequest.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.clearPendingRoutingModeIntent()
              // The method returns nothing, so success is sent as [null].
              listOf(null)
            } catch (exception: Throwable) {
              TunnelApi_gKt.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          backendRequest.setMessageHandler(null)
        }
      }
    }
  }
}
