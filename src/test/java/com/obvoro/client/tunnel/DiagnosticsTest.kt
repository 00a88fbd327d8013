/*
 * Tests the diagnostics pieces one at a time. It covers the log ring buffer and its limits, and
 * the JSON export built from a snapshot and the ring. It covers redaction of secrets in both the
 * export and the file log, file log roll-over, ISO timestamp parsing, and
 * AndroidRuntimeNetworkMonitor's callback and events. Each test builds its own objects, except the
 * logger test, which attaches TunnelLogger's shared file sink to the application's external files
 * directory.
 */
package com.obvoro.client.tunnel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun exportsRedactedDiagnosticsJsonForAnIdleSnapshot() {
        val ring = DiagnosticsRingBuffer()
        // The bearer token must come out redacted and the blank line must be dropped, which is why
        // the export holds exactly one line.
        ring.add("connect Authorization: Bearer abc.def.ghi")
        ring.add("   ")
        val json = JSONObject(
            buildHostDiagnosticsJson(
                snapshot = TunnelSnapshot(TunnelPhase.idle, lastErrorMessage = "token=secret123"),
                runtimeBundle = null,
                rawLogLines = ring.snapshot(),
                logSnapshot = ring.snapshotWithMetadata(),
                lastErrorMessage = null,
            ),
        )
        assertEquals("obvoro.diagnostics.v1", json.getString("format"))
        assertEquals("android", json.getString("platform"))
        assertEquals("idle", json.getString("current_phase"))
        val lines = json.getJSONArray("log_lines")
        assertEquals(1, lines.length())
        assertFalse(lines.getString(0).contains("abc.def.ghi"))
        assertTrue(lines.getString(0).contains("<redacted>"))
        assertFalse(json.toString().contains("secret123"))
        // Nothing was evicted, so no lines count as omitted.
        assertEquals(0, json.getInt("ring_log_omitted_line_count"))
    }

    @Test
    fun ringBufferKeepsTheNewestLinesWithinItsLimits() {
        // Room for three lines. Adding five evicts the two oldest, and snapshotWithMetadata
        // reports them as omitted.
        val ring = DiagnosticsRingBuffer(3, 1_000)
        (1..5).forEach { ring.add("line $it") }
        assertEquals(listOf("line 3", "line 4", "line 5"), ring.snapshot())
        assertEquals(2, ring.snapshotWithMetadata().omittedLineCount)
        // A line of only NUL and a space counts as blank and is not stored, and add returns null
        // for it.
        assertNull(ring.add("\u0000 "))
        // A line over the per-line byte cap is cut and counted as truncated.
        val long = DiagnosticsRingBuffer()
        long.add("x".repeat(20_000))
        assertEquals(1, long.snapshotWithMetadata().truncatedLineCount)
        assertTrue(long.snapshot()[0].length < 20_000)
    }

    @Test
    fun loggerWritesRedactedLinesToTheFileSinkAndRollsOver() {
        // The sink writes logs/nl_tunnel.log under the external files dir, and attaching it writes
        // the open marker checked below.
        TunnelLogger.attachFileSink(context)
        val file = File(context.getExternalFilesDir("logs"), "nl_tunnel.log")
        TunnelLogger.i("Test", "refresh_token=hunter2 connected")
        val text = file.readText()
        assertTrue(text.contains("--- tunnel file log opened ---"))
        assertTrue(text.contains("I/Test: "))
        assertFalse(text.contains("hunter2"))
        // Appending 2,097,153 bytes pushes the file over 2 MiB. The next log line moves it to
        // nl_tunnel.log.1 and writes into a fresh file.
        file.appendText("y".repeat(2 * 1024 * 1024 + 1))
        TunnelLogger.w("Test", "after roll", IllegalStateException("boom"))
        assertTrue(File(file.parentFile, "nl_tunnel.log.1").length() > 2L * 1024 * 1024)
        // The throwable shows up as its class name in "(error=IllegalStateException)".
        assertTrue(file.readText().contains("after roll (error=IllegalStateException)"))
    }

    @Test
    fun parsesIsoTimestampsInEachAcceptedForm() {
        val parser = IsoTimestampParser.INSTANCE
        // 1,700,000,000 seconds after the epoch is 2023-11-14T22:13:20Z. The +02:00 form reads two
        // hours later on the clock and is the same instant.
        assertEquals(1_700_000_000_000L, parser.parseMillis("2023-11-14T22:13:20Z"))
        assertEquals(1_700_000_000_123L, parser.parseMillis("2023-11-14T22:13:20.123Z"))
        assertEquals(1_700_000_000_000L, parser.parseMillis("2023-11-15T00:13:20+02:00"))
        // Month 13 is out of range, so null is returned rather than the date rolling into the next
        // year.
        assertNull(parser.parseMillis("2023-13-14T22:13:20Z"))
        assertNull(parser.parseMillis("yesterday"))
    }

    @Test
    fun networkMonitorRegistersItsCallbackAndReportsAMissingPermission() {
        val events = mutableListOf<AndroidRuntimeNetworkEvent>()
        // permissionChecker is injected so the missing-permission path runs without changing the
        // app's grants.
        val denied = AndroidRuntimeNetworkMonitor(context, permissionChecker = { false }) { events += it }
        denied.start()
        assertEquals(AndroidRuntimeNetworkReason.MONITOR_PERMISSION_MISSING, events.single().reason)
        // The empty summary stands for no usable network.
        assertFalse(events.single().current.networkAvailable)
        denied.close()

        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val monitor = AndroidRuntimeNetworkMonitor(context, permissionChecker = { true }) { events += it }
        monitor.start()
        // start registers exactly one callback with ConnectivityManager, and close removes it
        // again.
        assertEquals(1, shadowOf(manager).networkCallbacks.size)
        // The physical network JSON is not empty even though no network was set on the manager.
        val json = JSONObject(monitor.readPhysicalNetworkJson())
        assertTrue(json.length() > 0)
        monitor.close()
        assertEquals(0, shadowOf(manager).networkCallbacks.size)
    }

    @Test
    fun networkMonitorEmitsAnEventForANetworkChange() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val events = mutableListOf<AndroidRuntimeNetworkEvent>()
        val monitor = AndroidRuntimeNetworkMonitor(context, permissionChecker = { true }) { events += it }
        monitor.start()
        val wifi = ShadowNetwork.newInstance(42)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities)
        // Drops the events start emitted, so last() below is the change being tested.
        events.clear()
        val callback = shadowOf(manager).networkCallbacks.single()
        // Calls the registered callback directly, as ConnectivityManager would. The same
        // capabilities were also set on the manager, so a lookup by the monitor sees the same
        // Wi-Fi network.
        callback.onCapabilitiesChanged(wifi, capabilities)
        val available = events.last()
        assertEquals(AndroidRuntimeNetworkTransport.WIFI, available.current.transport)
        assertTrue(available.current.networkAvailable)
        assertFalse(available.markNetworkUnavailable)
        // Losing the network gives NETWORK_LOST with markNetworkUnavailable set, unlike the event
        // for the available network.
        callback.onLost(wifi)
        val lost = events.last()
        assertEquals(AndroidRuntimeNetworkReason.NETWORK_LOST, lost.reason)
        assertTrue(lost.markNetworkUnavailable)
        monitor.close()
    }
}
