/*
 * Holds a connect that is waiting on a runtime bundle or a permission request.
 */
package com.obvoro.client.tunnel

internal data class PendingConnectState(
    val runtimeBundleJson: String? = null,
    val permissionRequestInFlight: Boolean = false,
)
