/*
 * Pins down what the runtime bundle, the AWG mapper, the UAPI config text and route planning
 * produce for fixed inputs. The errors each test asserts are the exact messages the parser and
 * mappers currently raise. Every bundle and AWG runtime is built by hand, so no JSON parsing is
 * involved outside the first test.
 */
package com.obvoro.client.tunnel.config

import com.obvoro.client.tunnel.engine.parseVpnRouteCidr
import com.obvoro.client.tunnel.engine.planVpnRoutesForLocalBypass
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeBundleTest {
    /**
     * A fixed clock, so expiry checks do not depend on when the test runs.
     */
    private val now = Instant.parse("2026-01-01T00:00:00Z")

    // The first commit's blank single-line pattern matches every string, so each document ends at
    // its first string field, the schema.
    @Test
    fun everySchemaEndsAtTheBlankSingleLinePattern() {
        // A known schema and an unknown one both fail with the same message, because the check on
        // the schema field comes before any branch on its value.
        for (schema in listOf("obvoro.runtime.v1", "obvoro.private-profile.v1", "obvoro.host-runtime-handoff.v1", "other")) {
            val text = JSONObject().put("schema", schema).put("session_id", "s").toString()
            val error = assertThrows(RuntimeBundleException::class.java) { ObvoroRuntimeBundle.parse(text, now) }
            // The message names the field that was checked, schema.
            assertEquals("String field schema must be a safe single-line value", error.message)
        }
        val missing = assertThrows(RuntimeBundleException::class.java) { ObvoroRuntimeBundle.parse("{}", now) }
        assertEquals("Missing required string: schema", missing.message)
        // Text that is not JSON also raises the bundle exception, not a JSON one.
        assertThrows(RuntimeBundleException::class.java) { ObvoroRuntimeBundle.parse("not json", now) }
    }

    @Test
    fun awgMappingEndsAtTheBlankKeyPatternAndOtherProtocolsAreRefused() {
        val awg = awgRuntime()
        // Mapping a full AWG runtime fails at the private key check.
        val error = assertThrows(RuntimeBundleException::class.java) { AwgConfigMapper().map(bundle("amneziawg", awg), "203.0.113.7") }
        assertEquals("private_key must be a 32-byte base64 key", error.message)
        val other = assertThrows(RuntimeBundleException::class.java) { AwgConfigMapper().map(bundle("xray.reality", awg), "203.0.113.7") }
        // The protocol is checked before the AWG block, and a missing AWG block is caught next.
        assertEquals("AwgConfigMapper only supports amneziawg bundles", other.message)
        val none = assertThrows(RuntimeBundleException::class.java) { AwgConfigMapper().map(bundle("amneziawg", null), "203.0.113.7") }
        assertEquals("awg runtime block is required for amneziawg", none.message)
    }

    @Test
    fun uapiTextListsDeviceKeysThenThePeer() {
        // Positional arguments; the (2, 3) range and the (25, 25) keepalive range are the ones the
        // assertions below read back.
        val text = AwgBackendConfig(
            "Obvoro Stable", "2001:db8::7", 51820, listOf("10.0.0.2/32"), listOf("10.0.0.1"), listOf("0.0.0.0/0", "::/0"),
            ObvoroRuntimeRouting("full_tunnel", false), 1280, null, listOf(25L, 25L), "aa", "bb", null, "cc", true, false,
            listOf(0L, 0L), listOf(120L, 120L), listOf(5L, 5L), listOf(180L, 180L), listOf(10L, 10L), listOf(20L, 20L),
            listOf(1L, 1L), listOf(2L, 3L), listOf(4L, 4L), listOf(5L, 5L), 10, 20, 30, 16, "<b 0x01>", "", "", "", "", 4, 40, 70,
        ).toConfigText()
        val lines = text.lines()
        assertEquals("private_key=aa", lines.first())
        // A range whose ends differ is written as min-max joined by a dash.
        assertTrue("h2=2-3" in lines)
        // replace_peers comes before the peer's public key, so the peer section starts with it.
        assertTrue(lines.indexOf("replace_peers=true") < lines.indexOf("public_key=bb"))
        // Each allowed route gets its own allowed_ip line, in list order.
        assertEquals(listOf("allowed_ip=0.0.0.0/0", "allowed_ip=::/0"), lines.filter { it.startsWith("allowed_ip=") })
        // An IPv6 endpoint is bracketed before the port.
        assertTrue("endpoint=[2001:db8::7]:51820" in lines)
        // A (25, 25) keepalive range is written as the single value 25, on the last line.
        assertEquals("persistent_keepalive_interval=25", lines.last())
        // A range must be [min, max].
        assertThrows(RuntimeBundleException::class.java) {
            // The (30, 20) range has min above max, which rejects the whole config.
            AwgBackendConfig(
                "s", "203.0.113.7", 1, emptyList(), emptyList(), emptyList(), ObvoroRuntimeRouting("full_tunnel", false), 1280, null,
                listOf(30L, 20L), "aa", "bb", null, "cc", false, false, listOf(0L, 0L), listOf(0L, 0L), listOf(0L, 0L), listOf(0L, 0L),
                listOf(0L, 0L), listOf(0L, 0L), listOf(1L, 1L), listOf(1L, 1L), listOf(1L, 1L), listOf(1L, 1L), 0, 0, 0, 0, "", "", "", "", "", 0, null, null,
            ).toConfigText()
        }
    }

    // The first commit's blank CIDR split delimiters leave one part, so route planning ends there.
    @Test
    fun routePlanningEndsAtTheBlankCidrSplit() {
        // Planning even a default route fails, because the CIDR text is not split into address and
        // prefix.
        val error = assertThrows(IllegalArgumentException::class.java) {
            planVpnRoutesForLocalBypass(listOf("0.0.0.0/0"), allowExplicitNetworkHosts = true, bypassLanAndLocalNetworks = false)
        }
        assertEquals("Invalid route CIDR '0.0.0.0/0'", error.message)
        // The lone parser throws the same way for an ordinary /8.
        assertThrows(IllegalArgumentException::class.java) { parseVpnRouteCidr("10.0.0.0/8") }
    }

    /**
     * A minimal runtime.v1 bundle valid for one day after the fixed clock; protocol and AWG block
     * vary per test.
     */
    private fun bundle(protocol: String, awg: AwgRuntime?) = ObvoroRuntimeBundle(
        schema = "obvoro.runtime.v1",
        sessionId = "session-1",
        issuedAt = "2026-01-01T00:00:00Z",
        expiresAt = "2026-01-02T00:00:00Z",
        protocol = protocol,
        server = ObvoroRuntimeServer("srv-1", "Server", "vpn.example.test", listOf("203.0.113.7"), 51820),
        routing = ObvoroRuntimeRouting("full_tunnel", false),
        policy = ObvoroRuntimePolicy(true, 1280),
        transitionPolicy = ObvoroRuntimeTransitionPolicy.failClosed(),
        awg = awg,
    )

    /**
     * Placeholder keys and addresses plus matching min-max pairs, filled positionally in the order
     * the constructor takes them.
     */
    private fun awgRuntime() = AwgRuntime(
        "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAE=", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAI=", null,
        listOf("10.0.0.2/32"), listOf("10.0.0.1"), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAM=", true, false,
        listOf(0L, 0L), listOf(120L, 120L), listOf(5L, 5L), listOf(180L, 180L), listOf(10L, 10L), listOf(20L, 20L), listOf(25L, 25L),
        listOf(1L, 1L), listOf(2L, 2L), listOf(3L, 3L), listOf(4L, 4L), 10, 20, 30, 16, "", "", "", "", "", 4, 40, 70,
    )
}
