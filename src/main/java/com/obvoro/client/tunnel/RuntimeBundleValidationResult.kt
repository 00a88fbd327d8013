/*
 * Outcome of validating a runtime bundle: valid or expired, both carrying parsed metadata, or
 * invalid with a message.
 */
package com.obvoro.client.tunnel

internal sealed interface RuntimeBundleValidationResult {
    data class Valid(val metadata: RuntimeBundleMetadata) : RuntimeBundleValidationResult
    data class Expired(val metadata: RuntimeBundleMetadata) : RuntimeBundleValidationResult
    data class Invalid(val errorMessage: String) : RuntimeBundleValidationResult
}
