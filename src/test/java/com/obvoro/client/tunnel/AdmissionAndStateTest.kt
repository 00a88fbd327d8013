package com.obvoro.client.tunnel

import android.content.Context
import android.util.Base64
import keystore.AndroidKeyStoreStandIn
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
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
    private val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    private fun signed(keyId: String, key: Ed25519PrivateKeyParameters, bundle: JSONObject): JSONObject {
        val payload = bundle.toString().toByteArray()
        val signer = Ed25519Signer().apply { init(true, key) }
        val message = "obvoro.runtime.client.v1\n".toByteArray() + payload
        signer.update(message, 0, message.size)
        return JSONObject(bundle.toString()).put(
            "authenticity",
            JSONObject().put("alg", "Ed25519").put("key_id", keyId)
                .put("signed_payload", Base64.encodeToString(payload, flags))
                .put("value", Base64.encodeToString(signer.generateSignature(), flags)),
        )
    }

    // A bundle signed with the pinned key passes; a changed field, an unknown key id or another
    // key's signature does not.
    @Test
    fun authenticityChecksTheEd25519SignatureAgainstThePins() {
        val generator = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(java.security.SecureRandom())) }
        val pair = generator.generateKeyPair()
        val other = generator.generateKeyPair().private as Ed25519PrivateKeyParameters
        val publicKey = Base64.encodeToString((pair.public as Ed25519PublicKeyParameters).encoded, flags)
        val authenticity = RuntimeBundleAuthenticity(mapOf("test-key" to publicKey))
        val bundle = JSONObject().put("schema", "obvoro.runtime.v1").put("session_id", "s-1").put("mtu", 1280)

        val good = signed("test-key", pair.private as Ed25519PrivateKeyParameters, bundle)
        assertTrue(authenticity.allows(good.toString()))
        assertFalse(authenticity.allows(JSONObject(good.toString()).put("session_id", "s-2").toString()))
        assertFalse(authenticity.allows(signed("other-key", pair.private as Ed25519PrivateKeyParameters, bundle).toString()))
        assertFalse(authenticity.allows(signed("test-key", other, bundle).toString()))
        assertFalse(authenticity.allows(bundle.toString()))
        assertFalse(authenticity.allows(null))
    }

    @Test
    fun bootRestoreDecisions() {
        val connected = PersistedTunnelState(desiredState = DesiredTunnelState.CONNECTED, runtimeBundleJson = "{}", connectedBootCount = 3)
        val decider = BootRestoreDecider.INSTANCE
        assertEquals(BootRestoreDecision(true, "restore_desired_connected_state"), decider.decisionFor("android.intent.action.BOOT_COMPLETED", connected))
        assertEquals("unsupported_action", decider.decisionFor("android.intent.action.SCREEN_ON", connected).reason)
        assertEquals("desired_state_not_connected", decider.decisionFor("android.intent.action.BOOT_COMPLETED", PersistedTunnelState()).reason)
        assertEquals("runtime_bundle_missing", decider.decisionFor("android.intent.action.MY_PACKAGE_REPLACED", connected.copy(runtimeBundleJson = " ")).reason)
        assertEquals(ServiceRestoreDecision.RestoreTunnel, decider.serviceDecisionFor(null, false, connected, true, 3))
        // A sticky restart in a later boot, an already handled process or an unchecked session do not restore.
        assertEquals(ServiceRestoreDecision.Skip, decider.serviceDecisionFor(null, false, connected, true, 4))
        assertEquals(ServiceRestoreDecision.Skip, decider.serviceDecisionFor(null, true, connected, true, 3))
        assertEquals(ServiceRestoreDecision.Skip, decider.serviceDecisionFor(null, false, connected, false, 3))
        assertEquals(ServiceRestoreDecision.RestorePauseSchedule,
            decider.serviceDecisionFor("android.net.VpnService", false, connected.copy(pauseUntilEpochMs = 5L), true, 4))
    }

    // The runtime bundles are stored encrypted and read back; a disconnect epoch never goes back.
    @Test
    fun desiredStateRoundTripsWithEncryptedBundles() {
        AndroidKeyStoreStandIn.install()
        val store = SharedPreferencesDesiredStateStore(context, { true })
        val state = PersistedTunnelState(DesiredTunnelState.CONNECTED, "{\"a\":1}", true, 10L, "{\"b\":2}", null, 99L, null)
        store.save(state)
        val loaded = SharedPreferencesDesiredStateStore(context, { true }).load()
        assertEquals(state.copy(connectedBootCount = loaded.connectedBootCount), loaded)
        val raw = context.getSharedPreferences("obvoro_tunnel_policy", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("\"a\":1"))
        assertEquals(501L, store.recordNativeUserDisconnectEpoch(501L))
        assertEquals(502L, store.recordNativeUserDisconnectEpoch(400L))
        assertEquals(DesiredTunnelState.DISCONNECTED, store.load().desiredState)
        // A bundle the admission refuses is not handed back.
        assertNull(SharedPreferencesDesiredStateStore(context, { false }).load().runtimeBundleJson)
    }
}
