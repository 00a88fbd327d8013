/*
 * Holds one tunnel's runtime settings as a single immutable value: key material, interface
 * addresses, DNS servers and numeric tuning lists, with no logic of its own.
 */
package com.obvoro.client.tunnel.config

/**
 * Only presharedKey, jmin and jmax may be null, and every other field must be supplied; as a data
 * class, equality and copy() cover all constructor fields.
 */
data class AwgRuntime(
    val privateKey: String,
    val publicKey: String,
    val presharedKey: String?,
    val addresses: List<String>,
    val dns: List<String>,
    val headerProtectionKey: String,
    val randomTrailers: Boolean,
    val disableCookies: Boolean,
    val contentPaddingAddition: List<Long>,
    val rekeyAfterTime: List<Long>,
    val rekeyTimeout: List<Long>,
    val rejectAfterTime: List<Long>,
    val keepaliveTimeout: List<Long>,
    val maxHandshakeAttempts: List<Long>,
    val persistentKeepalive: List<Long>,
    val h1: List<Long>,
    val h2: List<Long>,
    val h3: List<Long>,
    val h4: List<Long>,
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val i1: String,
    val i2: String,
    val i3: String,
    val i4: String,
    val i5: String,
    val jc: Int,
    val jmin: Int?,
    val jmax: Int?,
)
