/*
 * Exposes tunnel control operations to a Flutter caller over one named BasicMessageChannel per
 * operation. setUp builds each channel name from a fixed prefix plus an optional dotted suffix. It
 * decodes each incoming message as an argument list, calls the matching api method, and replies
 * with TunnelApi_gKt.wrapResult on success or TunnelApi_gKt.wrapError on any thrown error. A few
 * operations run on a shared background task queue, and the rest run on the messenger's default
 * thread. Passing a null api clears every handler instead of binding one.
 */
package com.obvoro.client.tunnel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Each method backs exactly one channel registered in setUp, and anything an implementation throws
 * is returned to the caller as an error reply.
 */
interface TunnelControlApi {
    fun getPermissionState(): TunnelPermissionState
    fun getSnapshot(): TunnelSnapshot
    fun getPhysicalNetwork(): String
    fun requestPermission()
    fun installStatus(): TunnelInstallStatus
    fun connect(profileId: String)
    fun prepareForFailover(): Boolean
    fun disconnect()
    fun forgetResumableRuntimeProfile()
    fun reconnect()
    fun pause(durationMinutes: Long, reason: String, label: String?)
    fun resume()
    fun getOrCreateAwgClientPublicKey(): String
    fun setKillSwitchEnabled(enabled: Boolean)
    fun exportDiagnostics(): String
    fun repairAppleNetworkExtension(): AppleNetworkExtensionRepairResult

    companion object {
        /**
         * Calling this again for the same messenger and suffix sets the handlers again on the same
         * channel names, and a null api is how the handlers are removed.
         */
        fun setUp(binaryMessenger: BinaryMessenger, api: TunnelControlApi?, messageChannelSuffix: String = "") {
            // For example, a suffix "main" turns a channel name into
            // "…TunnelControlApi.getSnapshot.main", while an empty suffix leaves the names
            // unchanged.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            // One queue is created per setUp call and shared by every handler that passes it, so
            // those handlers run off the platform thread.
            val taskQueue = binaryMessenger.makeBackgroundTaskQueue()

            // Binds one channel; without an api or a handler the channel's handler is cleared.
            fun register(name: String, queue: BinaryMessenger.TaskQueue? = null, handler: ((List<Any?>) -> Any?)?) {
                // A null queue leaves the channel on the messenger's default thread.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "$name$separatedMessageChannelSuffix", TunnelApi_gKt.getTunnelApiCodec(), queue)
                if (api != null && handler != null) {
                    channel.setMessageHandler { message, reply ->
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val args = message as? List<Any?>
                            reply.reply(TunnelApi_gKt.wrapResult(handler(args ?: emptyList())))
                        } catch (e: Throwable) {
                            reply.reply(TunnelApi_gKt.wrapError(e))
                        }
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }

            // Returning early lets the code below use api as non-null through a smart cast.
            if (api == null) {
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getPermissionState", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getSnapshot", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getPhysicalNetwork", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.requestPermission", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.installStatus", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.connect", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.prepareForFailover", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.disconnect", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.forgetResumableRuntimeProfile", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.reconnect", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.pause", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.resume", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getOrCreateAwgClientPublicKey", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.setKillSwitchEnabled", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.exportDiagnostics", handler = null)
                register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.repairAppleNetworkExtension", handler = null)
                return
            }
            // Registrations without taskQueue, such as this one, run on the default thread.
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getPermissionState") {
                api.getPermissionState()
            }
            // Snapshot reads go to the background queue.
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getSnapshot", taskQueue) {
                api.getSnapshot()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getPhysicalNetwork", taskQueue) {
                api.getPhysicalNetwork()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.requestPermission") {
                api.requestPermission()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.installStatus") {
                api.installStatus()
            }
            // The profile id must arrive as a String, and any other type fails the cast and is
            // returned as an error.
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.connect") { args ->
                api.connect(args[0] as String)
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.prepareForFailover") {
                api.prepareForFailover()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.disconnect") {
                api.disconnect()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.forgetResumableRuntimeProfile") {
                api.forgetResumableRuntimeProfile()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.reconnect") {
                api.reconnect()
            }
            // Arguments come in order as duration in minutes (Long), reason, then a label that may
            // be null.
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.pause", taskQueue) { args ->
                api.pause(args[0] as Long, args[1] as String, args[2] as String?)
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.resume", taskQueue) {
                api.resume()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.getOrCreateAwgClientPublicKey") {
                api.getOrCreateAwgClientPublicKey()
            }
            // The single argument must be a Boolean.
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.setKillSwitchEnabled") { args ->
                api.setKillSwitchEnabled(args[0] as Boolean)
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.exportDiagnostics", taskQueue) {
                api.exportDiagnostics()
            }
            register("dev.flutter.pigeon.obvoro_tunnel_api.TunnelControlApi.repairAppleNetworkExtension") {
                api.repairAppleNetworkExtension()
            }
        }
    }
}
