/*
 * Pairs a yes-or-no restore verdict with the reason behind it.
 */
package com.obvoro.client.tunnel

data class BootRestoreDecision(
  val shouldRestore: Boolean,
  val reason: String,
)
