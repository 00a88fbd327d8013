/*
 * Groups DNS settings into one immutable value: server lists, leak-guard and plaintext-fallback
 * flags, and survivability and filtering options.
 */
package com.obvoro.client.tunnel.config

/**
 * Every parameter has a default, so any omitted one stays null, an empty list or zero.
 */
data class ObvoroRuntimeDns(
  val mode: String? = null,
  val servers: List<String> = emptyList(),
  val profileId: String? = null,
  val leakGuard: Boolean? = null,
  val allowPlaintextFallback: Boolean? = null,
  val bootstrapServers: List<String> = emptyList(),
  val secureServers: List<String> = emptyList(),
  val survivability: ObvoroDnsSurvivability? = null,
  val filtering: ObvoroDnsFiltering? = null,
  val filteringGroupIndex: Int = 0
)
