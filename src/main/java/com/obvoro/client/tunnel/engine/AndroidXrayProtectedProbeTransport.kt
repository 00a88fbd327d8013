/*
 * Declares two probes, which may throw IOException: an HTTPS fetch capped at a number of bytes,
 * and a DNS query sent to a given resolver.
 */
package com.obvoro.client.tunnel.engine

import java.io.IOException

interface AndroidXrayProtectedProbeTransport {
  @Throws(IOException::class)
  fun fetchProtectedHttps(
    url: String,
    timeoutMs: Int,
    maxResponseBytes: Int = DEFAULT_PROTECTED_HTTPS_PROBE_MAX_BYTES
  ): ProtectedHttpsProbeSample

  @Throws(IOException::class)
  fun queryProtectedDns(
    domain: String,
    resolverAddress: String,
    timeoutMs: Int
  ): Boolean

  companion object {
    /**
     * The cap of 16384 bytes, used whenever a caller leaves out maxResponseBytes.
     */
    const val DEFAULT_PROTECTED_HTTPS_PROBE_MAX_BYTES = 16384
  }
}
