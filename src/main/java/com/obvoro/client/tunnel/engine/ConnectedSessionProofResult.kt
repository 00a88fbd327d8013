/*
 * Records the outcome of a connected-session proof for one session and engine generation. Three
 * companion factories build it, each copying both identifiers from a request. isVerified, and its
 * alias isSuccess, need a SUCCESS status, both validation flags, positive byte deltas in each
 * direction and no failure reason.
 */
package com.obvoro.client.tunnel.engine

data class ConnectedSessionProofResult(
    val sessionId: String,
    val engineGeneration: Long,
    val status: ConnectedSessionProofStatus,
    val httpsResponseValidated: Boolean = false,
    val dnsAnswerValidated: Boolean = false,
    val proxyBytesInDelta: Long = 0L,
    val proxyBytesOutDelta: Long = 0L,
    val observedAtMs: Long,
    val failureReason: ConnectedSessionProofFailureReason? = null
) {
    /**
     * Null whenever no failure reason is set.
     */
    val errorCode: String?
        get() = failureReason?.errorCode

    /**
     * All six conditions must hold; for example, a SUCCESS result with proxyBytesOutDelta of 0 is
     * still unverified.
     */
    val isVerified: Boolean
        get() = status == ConnectedSessionProofStatus.SUCCESS &&
            httpsResponseValidated &&
            dnsAnswerValidated &&
            proxyBytesInDelta > 0L &&
            proxyBytesOutDelta > 0L &&
            failureReason == null

    val isSuccess: Boolean
        get() = isVerified

    companion object {
        /**
         * Leaves both checks false and both byte deltas at zero, so the result stays unverified.
         */
        fun pending(
            request: ConnectedSessionProofRequest,
            observedAtMs: Long
        ): ConnectedSessionProofResult =
            ConnectedSessionProofResult(
                sessionId = request.sessionId,
                engineGeneration = request.engineGeneration,
                status = ConnectedSessionProofStatus.PENDING,
                observedAtMs = observedAtMs
            )

        /**
         * Sets both byte deltas to 1 because isVerified rejects zero, so a skipped proof reads as
         * verified; observedAtMs defaults to 0.
         */
        fun notRequired(
            request: ConnectedSessionProofRequest,
            observedAtMs: Long = 0L
        ): ConnectedSessionProofResult =
            ConnectedSessionProofResult(
                sessionId = request.sessionId,
                engineGeneration = request.engineGeneration,
                status = ConnectedSessionProofStatus.SUCCESS,
                httpsResponseValidated = true,
                dnsAnswerValidated = true,
                proxyBytesInDelta = 1L,
                proxyBytesOutDelta = 1L,
                observedAtMs = observedAtMs
            )

        /**
         * Keeps any partial checks that passed, but the non-null reason keeps isVerified false
         * whatever the other fields hold.
         */
        fun failed(
            request: ConnectedSessionProofRequest,
            reason: ConnectedSessionProofFailureReason,
            observedAtMs: Long,
            httpsResponseValidated: Boolean = false,
            dnsAnswerValidated: Boolean = false,
            proxyBytesInDelta: Long = 0L,
            proxyBytesOutDelta: Long = 0L
        ): ConnectedSessionProofResult =
            ConnectedSessionProofResult(
                sessionId = request.sessionId,
                engineGeneration = request.engineGeneration,
                status = ConnectedSessionProofStatus.FAILED,
                httpsResponseValidated = httpsResponseValidated,
                dnsAnswerValidated = dnsAnswerValidated,
                proxyBytesInDelta = proxyBytesInDelta,
                proxyBytesOutDelta = proxyBytesOutDelta,
                observedAtMs = observedAtMs,
                failureReason = reason
            )
    }
}
