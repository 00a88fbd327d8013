/*
 * Records one restore action and decision, with its reason and millisecond timestamp.
 */
package com.obvoro.client.tunnel

data class BootRestoreEvent(
  val action: String,
  val decision: String,
  val reason: String,
  val recordedAtMs: Long,
)
