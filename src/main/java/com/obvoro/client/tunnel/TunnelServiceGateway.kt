/*
 * Lets the tunnel bridge drive the bound service through plain calls, with state changes arriving
 * through the callback set here. Only releaseFailedInitialAttempt and pause declare
 * RemoteException, so Java callers must catch it for those two.
 */
package com.obvoro.client.tunnel

import android.os.RemoteException

/**
 * The bridge's view of the bound tunnel service. AidlTunnelServiceGateway implements it over the
 * service's binder.
 */
interface TunnelServiceGateway {
    val snapshot: TunnelSnapshot

    fun setClientCallback(callback: TunnelServiceEventsCallback?)

    fun connect(configTemplateJson: String)

    fun disconnect()

    fun resume()

    fun reconnect()

    fun setKillSwitchEnabled(enabled: Boolean)

    fun forgetResumableRuntimeProfile()

    @Throws(RemoteException::class)
    fun releaseFailedInitialAttempt(ingressProbeId: String): Boolean

    @Throws(RemoteException::class)
    fun pause(untilEpochMs: Long, reasonCode: String, stage: String?)

    fun exportDiagnostics(): String
}
