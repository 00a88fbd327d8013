/*
 * Robolectric tests of three tunnel pieces: signature admission of runtime bundles against pinned
 * public keys, the boot and service restore decisions, and the encrypted desired-state store with
 * its disconnect epoch. Each test builds real instances and checks their results directly.
 */
package com.obvoro.client.tunnel

import android.content.Context
import keystore.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdmissionAndStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    // A bundle signed with the pinned key passes; a changed field, an unknown key id or another
    // key's signature does not.
    @Test
    fun authenticityChecksTheEd25519SignatureAgainstThePins() {
        val signing = TestSigning()
        // Pins the test key pair's public key under the id test-key.
        val authenticity = RuntimeBundleAuthenticity(mapOf("test-key" to signing.publicKey))
        val bundle = JSONObject().put("schema", "obvoro.runtime.v1").put("session_id", "s-1").put("mtu", 1280)

        val good = signing.sign(bundle)
        assertTrue(authenticity.allows(good.toString()))
        // Changing a field after signing must be refused, which shows that the signature covers
        // the bundle's content.
        assertFalse(authenticity.allows(JSONObject(good.toString()).put("session_id", "s-2").toString()))
        assertFalse(authenticity.allows(signing.sign(bundle, keyId = "other-key").toString()))
        assertFalse(authenticity.allows(signing.sign(bundle, with = signing.newKey()).toString()))
        // An unsigned bundle and a null input are both refused.
        assertFalse(authenticity.allows(bundle.toString()))
        assertFalse(authenticity.allows(null))
    }

    @Test
    fun bootRestoreDecisions() {
        // A connected state with a stored bundle, recorded in boot 3.
        val connected = PersistedTunnelState(desiredState = DesiredTunnelState.CONNECTED, runtimeBundleJson = "{}", connectedBootCount = 3)
        val decider = BootRestoreDecider.INSTANCE
        assertEquals(BootRestoreDecision(true, "restore_desired_connected_state"), decider.decisionFor("android.intent.action.BOOT_COMPLETED", connected))
        assertEquals("unsupported_action", decider.decisionFor("android.intent.action.SCREEN_ON", connected).reason)
        assertEquals("desired_state_not_connected", decider.decisionFor("android.intent.action.BOOT_COMPLETED", PersistedTunnelState()).reason)
        // The action passes here, so the decision falls through to the bundle check, where a blank
        // bundle counts as missing.
        assertEquals("runtime_bundle_missing", decider.decisionFor("android.intent.action.MY_PACKAGE_REPLACED", connected.copy(runtimeBundleJson = " ")).reason)
        // With no action, not yet handled, a checked session and a current boot of 3 that matches
        // the stored 3, the service restores the tunnel.
        assertEquals(ServiceRestoreDecision.RestoreTunnel, decider.serviceDecisionFor(null, false, connected, true, 3))
        // A sticky restart in a later boot, an already handled process or an unchecked session do not restore.
        assertEquals(ServiceRestoreDecision.Skip, decider.serviceDecisionFor(null, false, connected, true, 4))
        assertEquals(ServiceRestoreDecision.Skip, decider.serviceDecisionFor(null, true, connected, true, 3))
        assertEquals(ServiceRestoreDecision.Skip, decider.serviceDecisionFor(null, false, connected, false, 3))
        // With the VpnService action and a pause deadline set, the pause schedule is restored even
        // in boot 4.
        assertEquals(ServiceRestoreDecision.RestorePauseSchedule,
            decider.serviceDecisionFor("android.net.VpnService", false, connected.copy(pauseUntilEpochMs = 5L), true, 4))
    }

    // The runtime bundles are stored encrypted and read back; a disconnect epoch never goes back.
    @Test
    fun desiredStateRoundTripsWithEncryptedBundles() {
        // Installs the keystore provider that the store's encryption needs under Robolectric.
        AndroidKeyStoreStandIn.install()
        // The second argument is the admission check; { true } accepts every stored bundle.
        val store = SharedPreferencesDesiredStateStore(context, { true })
        val state = PersistedTunnelState(DesiredTunnelState.CONNECTED, "{\"a\":1}", true, 10L, "{\"b\":2}", null, 99L, null)
        store.save(state)
        val loaded = SharedPreferencesDesiredStateStore(context, { true }).load()
        // connectedBootCount is left out by copying the loaded value; every other field must
        // round-trip exactly.
        assertEquals(state.copy(connectedBootCount = loaded.connectedBootCount), loaded)
        val raw = context.getSharedPreferences("obvoro_tunnel_policy", Context.MODE_PRIVATE).all.values.joinToString()
        // No raw preference value contains the bundle's plain JSON.
        assertFalse(raw.contains("\"a\":1"))
        // The epoch only moves forward: 501 is kept, then a lower 400 gives 502, one past the last
        // value.
        assertEquals(501L, store.recordNativeUserDisconnectEpoch(501L))
        assertEquals(502L, store.recordNativeUserDisconnectEpoch(400L))
        // Recording a disconnect also sets the desired state to DISCONNECTED.
        assertEquals(DesiredTunnelState.DISCONNECTED, store.load().desiredState)
        // A bundle the admission refuses is not handed back.
        assertNull(SharedPreferencesDesiredStateStore(context, { false }).load().runtimeBundleJson)
    }
}
