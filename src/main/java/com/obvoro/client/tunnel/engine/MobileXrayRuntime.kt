/*
 * Puts the Xray core behind a small contract: start receives a config JSON, a bootstrap endpoint
 * IP and the bundle; snapshot reports live state; stop tears it down. Optional abilities are off
 * by default. The defaults that would change a running core throw with a code as the message, so
 * callers can tell an unsupported request apart from a failure.
 */
package com.obvoro.client.tunnel.engine

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle

/**
 * The Xray core as XrayEngineAdapter drives it. Only start, stop and snapshot are required; the
 * rest default to a runtime that cannot swap cores, probe or prove anything.
 */
interface MobileXrayRuntime {
    val supportsAwgSmartCore: Boolean
        get() = false
    val supportsCoreSwap: Boolean
        get() = false

    fun start(configJson: String, bootstrapEndpointIp: String, bundle: ObvoroRuntimeBundle)

    fun stop()

    fun snapshot(): EngineSnapshot

    fun lastErrorCode(): String? = null

    fun appliedNetworkSettings(): AppliedVpnNetworkSettings? = null

    fun prepareRebuildKeepingTun(): Boolean = false

    fun probeDnsResolver(server: String): Boolean = false

    fun reloadDnsConfig(configJson: String) {
        throw IllegalStateException("dns_filtering_reload_unsupported")
    }

    fun reprofileKeepingTun(configJson: String, bundle: ObvoroRuntimeBundle) {
        throw IllegalStateException("core_swap_unsupported")
    }

    fun verifyConnectedSessionProof(
        request: ConnectedSessionProofRequest,
        bundle: ObvoroRuntimeBundle,
    ): ConnectedSessionProofResult = ConnectedSessionProofResult.notRequired(request, System.currentTimeMillis())
}
