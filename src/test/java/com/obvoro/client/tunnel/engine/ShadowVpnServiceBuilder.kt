/*
 * Lets the VpnService builder run on the JVM in tests. It keeps each address the builder is given
 * as an "address/prefix" string in a shared list, so a test can read back which addresses were
 * set.
 */
package com.obvoro.client.tunnel.engine

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric's VpnService.Builder parses addresses with libcore's InetAddress.parseNumericAddress,
 * which the JVM lacks; this records the string forms instead, as the host's part of a test.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    companion object {
        /**
         * Shared by every test in the JVM, so a test clears it before use, as the AmneziaWG test
         * does.
         */
        val addresses = mutableListOf<String>()
    }
}
