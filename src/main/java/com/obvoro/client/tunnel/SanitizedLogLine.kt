/*
 * Holds a log line with a flag marking whether it was truncated.
 */
package com.obvoro.client.tunnel

internal data class SanitizedLogLine(
    val line: String,
    val truncated: Boolean
)
