/*
 * Configures a qualification transfer: URLs, expected SHA-256, byte floor and timeout.
 */
package com.obvoro.client.tunnel.engine

data class ReleaseQualificationTransferSpec(
    val primaryUrl: String,
    val expectedSha256Hex: String,
    val minimumBytes: Int = MIN_RELEASE_QUALIFICATION_BYTES,
    val secondaryUrl: String,
    val timeoutMs: Long = 5_000L,
) {
    companion object {
        /**
         * 262,144 bytes; isQualified checks this constant, not minimumBytes.
         */
        const val MIN_RELEASE_QUALIFICATION_BYTES: Int = 256 * 1024
    }
}
