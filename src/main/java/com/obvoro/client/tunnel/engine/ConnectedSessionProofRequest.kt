/*
 * Pairs a session id and engine generation with a timeout.
 */
package com.obvoro.client.tunnel.engine

data class ConnectedSessionProofRequest(
    val sessionId: String,
    val engineGeneration: Long,
    val timeoutMs: Long = DEFAULT_CONNECTED_PROOF_TIMEOUT_MS
) {
    companion object {
        /**
         * Used when no timeout is given.
         */
        const val DEFAULT_CONNECTED_PROOF_TIMEOUT_MS = 5_000L
    }
}
