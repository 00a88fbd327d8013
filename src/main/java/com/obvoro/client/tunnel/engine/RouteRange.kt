package com.obvoro.client.tunnel.engine

import java.math.BigInteger

/**
 * BigInteger lets start and end exceed Long's 64-bit range when familyBits is larger.
 */
private data class RouteRange(
    val start: BigInteger,
    val end: BigInteger,
    val familyBits: Int,
)
