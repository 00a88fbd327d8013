/*
 * Holds the retained log lines, the counts of omitted and truncated lines, and the byte limit.
 */
package com.obvoro.client.tunnel

data class DiagnosticsLogSnapshot(
  val lines: List<String>,
  val omittedLineCount: Int,
  val truncatedLineCount: Int,
  val limitBytes: Int,
)
