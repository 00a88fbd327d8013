/*
 * Holds the outcome of a release qualification transfer check and derives from its flags, byte
 * counts and failure reason whether the release qualified.
 */
package com.obvoro.client.tunnel.engine

data class ReleaseQualificationProofResult(
    val primaryVerified: Boolean,
    val secondaryVerified: Boolean,
    val primaryBytesTransferred: Int,
    val primarySha256Hex: String?,
    val proxyBytesInDelta: Long,
    val proxyBytesOutDelta: Long,
    val failureReason: ConnectedSessionProofFailureReason? = null,
) {
    /**
     * True only when both checks passed, no failure reason is set, primary bytes and inbound proxy
     * bytes each reach 262,144, and outbound proxy bytes are above zero.
     */
    val isQualified: Boolean
        get() =
            primaryVerified &&
                secondaryVerified &&
                failureReason == null &&
                primaryBytesTransferred >= ReleaseQualificationTransferSpec.MIN_RELEASE_QUALIFICATION_BYTES &&
                proxyBytesInDelta >= ReleaseQualificationTransferSpec.MIN_RELEASE_QUALIFICATION_BYTES.toLong() &&
                proxyBytesOutDelta > 0L

    /**
     * Same value as isQualified under another name.
     */
    val isSuccess: Boolean
        get() = isQualified
}
