/*
 * Logs libv2ray core callbacks through TunnelLogger under one tag, with level chosen by status
 * code, and acknowledges each callback by returning 0.
 */
package com.obvoro.client.tunnel.engine

import com.obvoro.client.tunnel.TunnelLogger
import libv2ray.CoreCallbackHandler

private object LoggingCoreCallbackHandler : CoreCallbackHandler {
    override fun onEmitStatus(code: Long, message: String?): Long {
        // A null or blank message is logged as <empty>, so every log line has visible text.
        val text = message?.takeUnless { it.isBlank() } ?: "<empty>"
        if (code == 0L) {
            TunnelLogger.d("AndroidLibXrayRuntime", "libv2ray status: $text")
        } else {
            TunnelLogger.w("AndroidLibXrayRuntime", "libv2ray status code=$code message=$text")
        }
        return 0
    }

    override fun shutdown(): Long {
        TunnelLogger.d("AndroidLibXrayRuntime", "libv2ray shutdown callback received")
        return 0
    }

    override fun startup(): Long {
        TunnelLogger.d("AndroidLibXrayRuntime", "libv2ray startup callback received")
        return 0
    }
}
