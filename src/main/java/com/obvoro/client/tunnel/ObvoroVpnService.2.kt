package com.obvoro.client.tunnel

import android.os.RemoteException

internal fun awaitReusableRuntimeProfileForget(
    timeoutMs: Long,
    awaitCompletion: (Long, () -> Unit) -> Boolean,
    onComplete: () -> Unit,
    warn: (String) -> Unit = {},
) {
    // A false return means the wait timed out. Callers get a RemoteException rather than a silent
    // return.
    if (awaitCompletion(timeoutMs, onComplete)) return
    warn("Timed out waiting for forgetResumableRuntimeProfile completion")
    throw RemoteException("Timed out waiting for forgetResumableRuntimeProfile completion")
}

internal fun shouldAllowShadeConnectAfterRecentDisconnect(
    nativeDisconnectRequestedAtElapsedMs: Long?,
    nowElapsedMs: Long,
    shadeConnectDelayFloorMs: Long,
): Boolean {
    // With no recorded disconnect, or a floor of zero or less, the connect is allowed at once.
    // Otherwise the floor must elapse: requested at 1000 with a floor of 500 allows it from 1500.
    val requestedAt = nativeDisconnectRequestedAtElapsedMs ?: return true
    if (shadeConnectDelayFloorMs <= 0L) return true
    return nowElapsedMs - requestedAt >= shadeConnectDelayFloorMs
}

internal fun shouldRejectFlutterConnectAfterNativeUserDisconnect(
    nativeUserDisconnectAtEpochMs: Long?,
    flutterCommandIssuedAtEpochMs: Long?,
): Boolean {
    // A command without an issue time is never rejected. A timestamped command is rejected when no
    // disconnect is recorded, or when the disconnect is at or before its issue time, ties
    // included.
    if (flutterCommandIssuedAtEpochMs == null) return false
    val nativeUserDisconnectAtEpochMs = nativeUserDisconnectAtEpochMs ?: return true
    return nativeUserDisconnectAtEpochMs <= flutterCommandIssuedAtEpochMs
}

internal fun runTunnelServiceLifecycleCommand(
    action: String,
    timeoutMs: Long,
    awaitCompletion: (Long, () -> Unit) -> Boolean,
    onComplete: () -> Unit,
    warn: (String, Throwable?) -> Unit = { _, _ -> },
): Boolean {
    return try {
        val completed = awaitCompletion(timeoutMs, onComplete)
        if (!completed) {
            warn("Timed out waiting for tunnel service lifecycle command action=$action timeoutMs=$timeoutMs", null)
        }
        completed
    } catch (error: Throwable) {
        warn("Tunnel service lifecycle command failed action=$action error=${error.message ?: error.javaClass.simpleName}", error)
        false
    }
}
