/*
 * One HTTPS probe response: status, optional Location header, body bytes.
 */
package com.obvoro.client.tunnel.engine

data class ProtectedHttpsProbeSample(
    val statusCode: Int,
    val locationHeader: String? = null,
    val bodyBytes: ByteArray = ByteArray(0),
)
