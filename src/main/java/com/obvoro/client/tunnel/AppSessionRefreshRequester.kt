/*
 * Makes a blocking request to a service in another package for a fresh bundle string. It binds,
 * waits up to bindTimeoutMs for the connection, makes one call through the AIDL interface and
 * unbinds whenever the bind succeeded. It returns null on bind refusal, timeout or exception, or
 * when the service is gone or answers null. Connection callbacks arrive on the main thread, so
 * calling this on the main thread would only wait out the timeout.
 */
package com.obvoro.client.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AppSessionRefreshRequester(
    private val context: Context,
    private val appPackageName: String,
    private val bindTimeoutMs: Long = 5_000L,
) : RuntimeBundleRefreshRequester {
    override fun requestFreshBundle(reason: String): String? {
        // The application context keeps the binding independent of any activity's lifetime.
        val applicationContext = context.applicationContext
        val bindLatch = CountDownLatch(1)
        // Written on the callback thread and read after the latch, whose await orders the write
        // before the read.
        var service: IObvoroSessionRefreshService? = null
        val connection = object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                binder: IBinder?,
            ) {
                service = IObvoroSessionRefreshService.Stub.asInterface(binder)
                bindLatch.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // A disconnect after connecting leaves null, so the call below yields null instead
                // of reaching a dead binder.
                service = null
            }
        }
        // Set only when bindService returned true, so finally unbinds exactly the bindings that
        // succeeded.
        var bound = false
        return try {
            val intent = Intent()
                .setClassName(appPackageName, SERVICE_CLASS_NAME)
            bound = applicationContext.bindService(
                intent,
                connection,
                Context.BIND_AUTO_CREATE,
            )
            if (!bound) {
                TunnelLogger.w(
                    TAG,
                    "bindService returned false for app refresh broker",
                )
                // The early return still runs finally, but with bound false it skips unbinding.
                return null
            }
            if (!bindLatch.await(bindTimeoutMs, TimeUnit.MILLISECONDS)) {
                TunnelLogger.w(
                    TAG,
                    "Timed out binding app refresh broker after ${bindTimeoutMs}ms",
                )
                return null
            }
            service?.requestFreshBundle(reason)
        } catch (error: Exception) {
            TunnelLogger.w(
                TAG,
                "App refresh broker request failed: " +
                    (error.message ?: "unknown").redactSensitiveText(),
                error,
            )
            null
        } finally {
            if (bound) {
                // A failed unbind is logged and not thrown, so the value already computed is still
                // returned.
                runCatching { applicationContext.unbindService(connection) }
                    .onFailure { error ->
                        TunnelLogger.w(
                            TAG,
                            "Failed to unbind app refresh broker: " +
                                (error.message ?: "unknown").redactSensitiveText(),
                            error,
                        )
                    }
            }
        }
    }

    companion object {
        private const val TAG = "AppSessionRefreshRequester"
        private const val SERVICE_CLASS_NAME =
            "com.obvoro.client.ObvoroSessionRefreshService"
    }
}
