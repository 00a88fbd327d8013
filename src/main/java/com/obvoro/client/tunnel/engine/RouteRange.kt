/*
 * Pairs big-integer start and end bounds with a family bit width.
 */
package com.obvoro.client.tunnel.engine

import java.math.BigInteger

internal data class RouteRange(
    val start: BigInteger,
    val end: BigInteger,
    val familyBits: Int,
)
