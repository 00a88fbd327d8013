/*
 * Holds three fragment settings, each kept as a String, with no defaults.
 */
package com.obvoro.client.tunnel.config

data class XrayRuntimeFragment(
    val packets: String,
    val length: String,
    val interval: String
)
