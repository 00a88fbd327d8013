package com.obvoro.client.tunnel

/**
 * Outcome of a retry check: whether to retry and, optionally, after how many
 * milliseconds.
 */
data class RetryDecision(val shouldRetry: Boolean, val delayMs: Long? = null)
