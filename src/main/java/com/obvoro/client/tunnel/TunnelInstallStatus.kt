/*
 * Carries the installed and running flags across the channel as a two-element list.
 */
package com.obvoro.client.tunnel

/** Whether the tunnel is installed and running. */
data class TunnelInstallStatus(val installed: Boolean, val running: Boolean) {
    companion object {
        /**
         * Index 0 is installed and index 1 is running, matching toList, and a non-Boolean value
         * throws ClassCastException.
         */
        fun fromList(pigeonVar_list: List<Any?>): TunnelInstallStatus {
            val installed = pigeonVar_list[0] as Boolean
            val running = pigeonVar_list[1] as Boolean
            return TunnelInstallStatus(installed, running)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            installed,
            running,
        )
    }
}
