/*
 * The contract between TunnelCoordinator and a concrete engine. The coordinator calls prepare and
 * then start, and stops the adapter if either throws. It reads collectSnapshot for state and
 * counters, calls stop on teardown, and runs verifyConnectedSessionProof on a background executor
 * after a start.
 */
package com.obvoro.client.tunnel.engine

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle

/**
 * One tunnel engine as the coordinator drives it: prepare a bundle, start, snapshot, stop. The
 * optional steps default to what an engine without that ability reports.
 */
interface EngineAdapter {
    val protocol: String
    val supportsImmediateSnapshotAfterStart: Boolean
    val supportsCoreSwap: Boolean
        get() = false

    @Throws(Exception::class)
    fun prepare(bundle: ObvoroRuntimeBundle)

    @Throws(Exception::class)
    fun start()

    fun stop()

    fun collectSnapshot(): EngineSnapshot

    fun collectDiagnostics(): EngineDiagnostics?

    /** An engine without its own proof has none to give. */
    fun verifyConnectedSessionProof(request: ConnectedSessionProofRequest): ConnectedSessionProofResult =
        ConnectedSessionProofResult.notRequired(request, System.currentTimeMillis())

    /** False: there is no tun to keep, so the caller rebuilds fully. */
    fun prepareRebuildKeepingTun(): Boolean = false

    /**
     * Engines that leave supportsCoreSwap false keep this default, which throws with the code as
     * its message.
     */
    fun reprofileKeepingTun(bundle: ObvoroRuntimeBundle) {
        throw IllegalStateException("core_swap_unsupported")
    }

    fun checkDnsFiltering(): DnsFilteringHealth? = null

    fun applyDnsFilteringHealth(health: DnsFilteringHealth) {}
}
