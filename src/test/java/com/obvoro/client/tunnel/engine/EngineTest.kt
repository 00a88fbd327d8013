/*
 * Exercises the tunnel engines on Robolectric: picking an adapter by protocol, running a private
 * WireGuard profile on the Xray core through a fake tun, proving a connected session, and running
 * the AmneziaWG device. The last tests cover the pure helpers those engines rely on: traffic
 * counter folding, parsing core stats, DNS probe packets, probe bodies and routing. A loopback
 * HTTP server answers every path with a fixed 11-byte body, so traffic through the proxy outbound
 * can be counted exactly.
 */
package com.obvoro.client.tunnel.engine

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.obvoro.client.tunnel.config.AwgBackendConfig
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.config.ObvoroRuntimeDns
import com.obvoro.client.tunnel.config.ObvoroRuntimePolicy
import com.obvoro.client.tunnel.config.ObvoroRuntimeRouting
import com.obvoro.client.tunnel.config.ObvoroRuntimeServer
import com.obvoro.client.tunnel.config.ObvoroRuntimeTransitionPolicy
import com.obvoro.client.tunnel.config.PrivateWireGuardConfig
import com.obvoro.client.tunnel.config.XrayConfigCompiler
import com.obvoro.client.tunnel.config.XrayRuntime
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * A Robolectric-built VpnService that the runtimes and builders below are bound to.
     */
    private val service: VpnService = Robolectric.setupService(VpnService::class.java)
    /**
     * Port 0 lets the OS pick a free port, read back later from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = "ok: proxied".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * The tun is a temp file opened read-write, and the applied network settings are all empty, so
     * no real interface is needed.
     */
    private fun runtime() = AndroidLibXrayRuntime(
        service,
        establishInterface = { ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE) },
        appliedNetworkSettingsOverride = { AppliedVpnNetworkSettings(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), false) },
    )

    @Test
    fun factoryPicksTheEngineByProtocol() {
        // AWG bundles get the AWG adapter even with an unsupported backend, because the factory
        // looks only at the protocol.
        val factory = DefaultEngineAdapterFactory(runtime(), RuntimeEnvironment.getApplication().filesDir, UnsupportedAmneziaBackend())
        assertTrue(factory.create(privateWireGuard()) is XrayEngineAdapter)
        assertTrue(factory.create(reality()) is XrayEngineAdapter)
        assertTrue(factory.create(reality().copy(protocol = "amneziawg")) is AwgEngineAdapter)
        // An unknown protocol fails when the adapter is created.
        assertThrows(IllegalStateException::class.java) { factory.create(reality().copy(protocol = "openvpn")) }
    }

    // A private WireGuard profile runs the whole way: compile, start the core on the tun, snapshot
    // with the peer's telemetry and traffic counters, stop.
    @Test
    fun privateWireGuardRunsOnTheXrayCore() {
        val runtime = runtime()
        // The last argument supplies the resolved server addresses the adapter uses when
        // preparing.
        val adapter = XrayEngineAdapter(runtime, XrayConfigCompiler(), { listOf("203.0.113.9") })
        adapter.prepare(privateWireGuard())
        adapter.start()
        val snapshot = adapter.collectSnapshot()
        assertTrue(snapshot.tunnelEstablished)
        // 92 in and 148 out are the peer counters this core's telemetry reports in the test setup.
        assertEquals(92L, snapshot.privatePeerBytesIn)
        assertEquals(148L, snapshot.privatePeerBytesOut)
        assertEquals("wireguard", adapter.protocol)
        // A private profile reports no bootstrap endpoint IP in its diagnostics.
        assertNull(adapter.collectDiagnostics()!!.bootstrapEndpointIp)

        // The core's delay probe goes out through the proxy outbound and is counted there.
        assertTrue(runtime.probeDnsResolver("http://127.0.0.1:${server.address.port}/dns-query"))
        val after = adapter.collectSnapshot()
        // The 11 bytes are the length of "ok: proxied", the server's response body.
        assertEquals(92L + 11L, after.proxyBytesIn)
        // Only a lower bound is checked for the outbound bytes, because the request's size is not
        // fixed here.
        assertTrue(after.proxyBytesOut > 148L)
        // Private profiles are never core-swapped: reprofile leaves the running core alone.
        adapter.reprofileKeepingTun(privateWireGuard())
        assertTrue(runtime.snapshot().tunnelEstablished)

        adapter.stop()
        assertFalse(adapter.collectSnapshot().tunnelEstablished)
        // Once the core is stopped, the probe has no outbound and fails.
        assertFalse(runtime.probeDnsResolver("http://127.0.0.1:${server.address.port}/dns-query"))

        // An AWG smart bundle that this core can't run drops the prepared profile: start doesn't
        // run the earlier one.
        adapter.prepare(privateWireGuard())
        adapter.prepare(reality().copy(protocol = "amneziawg", engine = "xray-awg", routing = ObvoroRuntimeRouting("smart_tunnel", false)))
        assertEquals("XrayEngineAdapter.start called before prepare", assertThrows(IllegalStateException::class.java) { adapter.start() }.message)
        assertFalse(runtime.snapshot().tunnelEstablished)
    }

    // Reality bundles meet the first commit's blank transport-network set when the config is
    // compiled, so prepare ends there and start has nothing to run.
    @Test
    fun realityPrepareEndsAtTheBlankTransportSet() {
        val adapter = XrayEngineAdapter(AndroidLibXrayRuntime(service), XrayConfigCompiler(), { emptyList() })
        // This adapter and runtime use the defaults: the real interface and an empty address list.
        val error = assertThrows(com.obvoro.client.tunnel.config.RuntimeBundleException::class.java) { adapter.prepare(reality()) }
        assertEquals("xray.transport.network is unsupported", error.message)
        assertEquals("XrayEngineAdapter.start called before prepare", assertThrows(IllegalStateException::class.java) { adapter.start() }.message)
    }

    @Test
    fun sessionProofEndsAtTheDnsRouteCheckOrAMismatchedSession() {
        val runtime = runtime()
        val request = ConnectedSessionProofRequest("private-1", 1)
        // Before any adapter starts, the proof fails at its first check, the tunnel.
        assertEquals(ConnectedSessionProofFailureReason.TUNNEL_NOT_ESTABLISHED,
            runtime.verifyConnectedSessionProof(request, privateWireGuard()).failureReason)
        val adapter = XrayEngineAdapter(runtime, XrayConfigCompiler(), { emptyList() })
        adapter.prepare(privateWireGuard())
        adapter.start()
        // The applied settings' DNS-route check parses routes through the blank CIDR split, so a
        // running session's proof ends at the DNS answer.
        assertEquals(ConnectedSessionProofFailureReason.DNS_ANSWER_UNVERIFIED, adapter.verifyConnectedSessionProof(request).failureReason)
        assertEquals(ConnectedSessionProofFailureReason.PROBE_FAILED,
            adapter.verifyConnectedSessionProof(request.copy(sessionId = "other")).failureReason)
        adapter.stop()
    }

    // The AmneziaWG backend turns the Go device on with the UAPI text, waits for its handshake,
    // reads the snapshot from the device's metrics and turns it off.
    @Test
    @org.robolectric.annotation.Config(shadows = [ShadowVpnServiceBuilder::class])
    fun amneziaBackendRunsTheGoDevice() {
        val protectedFds = mutableListOf<Int>()
        ShadowVpnServiceBuilder.addresses.clear()
        // The lambda stands in for socket protection and records each file descriptor it is given.
        val backend = AndroidAmneziaBackend(VpnServiceAmneziaTunnelProvider(service)) { fd -> protectedFds.add(fd) }
        backend.start(awgConfig())
        assertEquals(listOf("10.0.0.2/32"), ShadowVpnServiceBuilder.addresses)
        // Protect was called twice while the device started.
        assertEquals(2, protectedFds.size)
        val snapshot = backend.snapshot()
        assertTrue(snapshot.tunnelEstablished)
        assertEquals(92L, snapshot.bytesIn)
        assertEquals(148L, snapshot.privatePeerBytesOut)
        backend.stop()
        assertFalse(backend.snapshot().tunnelEstablished)
        // Without a valid private key the device refuses to turn on.
        val refused = assertThrows(IllegalStateException::class.java) { backend.start(awgConfig().copy(privateKeyHex = "aa")) }
        // -3 is the device's return code, passed through unchanged in the message.
        assertEquals("Failed to start AmneziaWG backend: awgTurnOn returned -3", refused.message)
    }

    @Test
    fun trafficAccountingFoldsCountersAndCoreRestarts() {
        // Twelve zeroed fields: totals, per-path sums and the last raw counter of each path.
        val zero = TrafficAccountingState(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        // All-null readings leave the state unchanged.
        assertEquals(zero, advanceTrafficAccountingState(zero, TrafficCounterReadings(null, null, null, null)))
        // Readings are proxy down, proxy up, direct down, direct up: totals become 100 + 10 = 110
        // in and 40 + 5 = 45 out.
        val first = advanceTrafficAccountingState(zero, TrafficCounterReadings(100, 40, 10, 5))
        assertEquals(110L, first.totalBytesIn)
        assertEquals(45L, first.totalBytesOut)
        assertEquals(100L, first.proxyBytesIn)
        // Repeating the same readings adds nothing, because only the rise over the last counter
        // counts.
        assertEquals(first, advanceTrafficAccountingState(first, TrafficCounterReadings(100, 40, 10, 5)))
        // A reading below the last one is a restarted core: all of it is new traffic.
        val restarted = advanceTrafficAccountingState(first, TrafficCounterReadings(30, 40, null, 5))
        // 30 is below the last 100, so all 30 counts as new: 100 + 30 = 130.
        assertEquals(130L, restarted.proxyBytesIn)
        assertEquals(30L, restarted.lastProxyDownlinkCounter)
        // A null direct reading keeps the previous counter of 10 rather than resetting it.
        assertEquals(10L, restarted.lastDirectDownlinkCounter)

        // Stat names are direction>>>tag>>>traffic>>>link; values may come as numbers or strings.
        val stats = JSONObject().put("stats", org.json.JSONArray()
            .put(JSONObject().put("name", "outbound>>>proxy>>>traffic>>>downlink").put("value", 7))
            .put(JSONObject().put("name", "outbound>>>direct>>>traffic>>>uplink").put("value", "3"))
            .put(JSONObject().put("name", "inbound>>>tun>>>traffic>>>uplink").put("value", 9))).toString()
        // The tun inbound stat is ignored; only the proxy and direct outbound counters are read.
        assertEquals(TrafficCounterReadings(7, null, null, 3), parseAndroidXrayTrafficStats(stats))
        // An empty body yields all-null readings instead of an error.
        assertEquals(TrafficCounterReadings(null, null, null, null), parseAndroidXrayTrafficStats(""))
    }

    @Test
    fun dnsAQueryIsARealPacketAndOnlyAMatchingAnswerPasses() {
        // 20044 is the query ID, 0x4e4c in hex.
        val query = buildProtectedDnsAQueryPacket("probe.example.test", 20044)
        // 12-byte header plus the name in 20 bytes (5+1, 7+1, 4+1 and the final zero) plus 4 bytes
        // of type and class.
        assertEquals(12 + 20 + 4, query.size)
        // The ID's high byte, 0x4e, is written first.
        assertEquals(0x4e, query[0].toInt() and 0xff)
        // Byte 12 is the first label's length, the 5 of "probe".
        assertEquals(5, query[12].toInt())
        assertThrows(IllegalArgumentException::class.java) { buildProtectedDnsAQueryPacket("bad..name", 1) }

        fun answer(id: Int, flags: Int, type: Int, length: Int): ByteArray {
            // Header with the given ID and flags, one question and one answer.
            val header = byteArrayOf((id shr 8).toByte(), id.toByte(), (flags shr 8).toByte(), flags.toByte(), 0, 1, 0, 1, 0, 0, 0, 0)
            val question = query.copyOfRange(12, query.size)
            // The answer names the question by a compression pointer to offset 12.
            val record = byteArrayOf(0xc0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, length.toByte()) + ByteArray(length) { 1 }
            return header + question + record
        }
        // 0x8180 is a response with recursion flags and no error, type 1 is an A record, and 4
        // bytes is an IPv4 address.
        assertTrue(validateProtectedDnsAResponsePacket(answer(20044, 0x8180, 1, 4), 20044))
        // The wrong ID fails, as do an error code 3 in the flags, a message with the response bit
        // unset, an AAAA answer, and a packet cut off at 40 bytes.
        assertFalse(validateProtectedDnsAResponsePacket(answer(20045, 0x8180, 1, 4), 20044))
        assertFalse(validateProtectedDnsAResponsePacket(answer(20044, 0x8183, 1, 4), 20044))
        assertFalse(validateProtectedDnsAResponsePacket(answer(20044, 0x0100, 1, 4), 20044))
        assertFalse(validateProtectedDnsAResponsePacket(answer(20044, 0x8180, 28, 16), 20044))
        assertFalse(validateProtectedDnsAResponsePacket(answer(20044, 0x8180, 1, 4).copyOf(40), 20044))
    }

    @Test
    fun probeBodiesAndRoutingRules() {
        // Plain text passes; HTML, empty bodies and raw binary are rejected.
        assertTrue(validateProtectedHttpsProbeBody("u", "ip=1.2.3.4\n".toByteArray()))
        assertFalse(validateProtectedHttpsProbeBody("u", "<!DOCTYPE html><p>login</p>".toByteArray()))
        assertFalse(validateProtectedHttpsProbeBody("u", ByteArray(0)))
        assertFalse(validateProtectedHttpsProbeBody("u", byteArrayOf(0, 1, 2)))

        val bundle = reality().copy(
            routing = ObvoroRuntimeRouting("smart_tunnel", false, domesticBypassDefault = true, domesticDomainSuffixes = listOf(".local.test")),
        )
        // Smart tunnel with domestic bypass sends hosts under the domestic suffix direct and all
        // other hosts through the proxy.
        assertFalse(isHostRoutedViaProxy("shop.local.test", bundle))
        assertTrue(isHostRoutedViaProxy("news.example.test", bundle))
        // In full tunnel every host goes through the proxy, whatever its suffix.
        assertTrue(isHostRoutedViaProxy("shop.local.test", bundle.copy(routing = bundle.routing.copy(mode = "full_tunnel"))))
        // A known protocol name maps to the OS protocol constant; an unknown one gives null.
        assertEquals(OsConstantsTcp, xrayProcessFinderProtocol("TCP"))
        assertNull(xrayProcessFinderProtocol("quic"))
        // Port 0 is refused and 65535, the highest port, is accepted.
        assertFalse(isValidXrayProcessFinderPort(0))
        assertTrue(isValidXrayProcessFinderPort(65_535))
    }

    private val OsConstantsTcp = android.system.OsConstants.IPPROTO_TCP

    /**
     * A private WireGuard profile with a full-tunnel route, valid for one day.
     */
    private fun privateWireGuard() = ObvoroRuntimeBundle(
        schema = "obvoro.private-profile.v1",
        sessionId = "private-1",
        issuedAt = "2026-01-01T00:00:00Z",
        expiresAt = "2026-01-02T00:00:00Z",
        protocol = "wireguard",
        privateProfileId = "profile-1",
        wireguard = PrivateWireGuardConfig("cHJpdmF0ZQ==", "cHVibGlj", null, listOf("10.7.0.2/32"), listOf("0.0.0.0/0"), emptyList(), 25),
        server = ObvoroRuntimeServer("srv-private", "Home", "home.example.test", listOf("203.0.113.9"), 51820),
        routing = ObvoroRuntimeRouting("full_tunnel", false),
        policy = ObvoroRuntimePolicy(true, 1280),
        transitionPolicy = ObvoroRuntimeTransitionPolicy.failClosed(),
    )

    /**
     * A Reality bundle with one DNS server and full-tunnel routing, also turned into AWG and smart
     * bundles by copy in the tests above.
     */
    private fun reality() = ObvoroRuntimeBundle(
        schema = "obvoro.runtime.v1",
        sessionId = "session-1",
        issuedAt = "2026-01-01T00:00:00Z",
        expiresAt = "2026-01-02T00:00:00Z",
        protocol = "xray.reality",
        server = ObvoroRuntimeServer("srv-1", "Server", "vpn.example.test", listOf("203.0.113.7"), 443),
        dns = ObvoroRuntimeDns(servers = listOf("1.1.1.1")),
        routing = ObvoroRuntimeRouting("full_tunnel", false),
        policy = ObvoroRuntimePolicy(true, 1280),
        transitionPolicy = ObvoroRuntimeTransitionPolicy.failClosed(),
        xray = XrayRuntime("uuid-1", "xtls-rprx-vision", "reality", "www.example.test", "pub", "ab", "chrome", listOf("h2")),
    )

    private fun awgConfig() = AwgBackendConfig(
        "Obvoro Stable", "203.0.113.7", 51820, listOf("10.0.0.2/32"), emptyList(), emptyList(),
        ObvoroRuntimeRouting("full_tunnel", false), 1280, 2_000, listOf(25L, 25L), "ab".repeat(32), "bb", null, "cc", false, false,
        listOf(0L, 0L), listOf(120L, 120L), listOf(5L, 5L), listOf(180L, 180L), listOf(10L, 10L), listOf(20L, 20L),
        listOf(1L, 1L), listOf(2L, 2L), listOf(3L, 3L), listOf(4L, 4L), 10, 20, 30, 16, "", "", "", "", "", 4, 40, 70,
        isPrivateProfile = true,
    )
}
