/*
 * Pairs a network change reason with the current summary, two action flags and a timestamp.
 */
package com.obvoro.client.tunnel

data class AndroidRuntimeNetworkEvent(
    val reason: AndroidRuntimeNetworkReason,
    val previousTransport: AndroidRuntimeNetworkTransport? = null,
    val current: AndroidRuntimeNetworkCapabilitiesSummary,
    val reconnectRecommended: Boolean,
    val markNetworkUnavailable: Boolean,
    val timestampMs: Long,
) {
    /**
     * Derived from reason on each read and, outside the constructor, ignored by equals.
     */
    val reasonCode: String
        get() = reason.code
}
