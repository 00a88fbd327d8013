/*
 * Byte counts in and out plus a nullable last-handshake time.
 */
package com.obvoro.client.tunnel.engine

data class AwgRuntimeMetrics(
    val bytesIn: Long,
    val bytesOut: Long,
    val lastHandshakeAtMs: Long?
)
