/*
 * Holds three permission flags and converts them to and from a positional list whose order
 * (granted, canRequest, strictModeAvailable) must match in both directions.
 */
package com.obvoro.client.tunnel

data class TunnelPermissionState(
    val granted: Boolean,
    val canRequest: Boolean,
    val strictModeAvailable: Boolean,
) {
    companion object {
        /**
         * Throws if the list has fewer than three elements or any of the first three is not a
         * Boolean.
         */
        fun fromList(list: List<Any>) = TunnelPermissionState(
            granted = list[0] as Boolean,
            canRequest = list[1] as Boolean,
            strictModeAvailable = list[2] as Boolean,
        )
    }
    fun toList(): List<Any?> = listOf(granted, canRequest, strictModeAvailable)
}
