/*
 * A default instance means network "tcp", null mode, path and serviceName, and multiMode false.
 */
package com.obvoro.client.tunnel.config

data class XrayRuntimeTransport(
    val network: String = "tcp",
    val mode: String? = null,
    val path: String? = null,
    val serviceName: String? = null,
    val multiMode: Boolean = false
)
