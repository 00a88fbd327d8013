/*
 * Checks how AwgClientKeypairStore keeps the client key. getOrCreatePublicKey returns a 32-byte
 * public key in Base64. A fresh store built over the same SharedPreferences returns that same key.
 * Only an encrypted private key stays in SharedPreferences, and an old plaintext entry is moved
 * into it and removed. Each test installs AndroidKeyStoreStandIn before touching the store.
 */
package com.obvoro.client.tunnel

import android.content.Context
import keystore.AndroidKeyStoreStandIn
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AwgClientKeyTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Opened directly so the tests can check which entries the store wrote, apart from the store's
     * own API.
     */
    private val preferences = context.getSharedPreferences(AwgClientKeypairStore.PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Before
    fun installKeyStore() {
        AndroidKeyStoreStandIn.install()
    }

    @Test
    fun publicKeyIsCreatedOnceAndKeptEncrypted() {
        val first = AwgClientKeypairStore(context).getOrCreatePublicKey()
        // An X25519 public key is 32 bytes, so the decoded Base64 must be exactly that long.
        assertEquals(32, Base64.getDecoder().decode(first).size)
        // A second store instance must load the saved key rather than make another, so the key
        // lives in the preferences, not in the object.
        assertEquals(first, AwgClientKeypairStore(context).getOrCreatePublicKey())
        // The plaintext entry must be absent and the encrypted one present. The ciphertext is
        // checked only for a '.' separator.
        assertFalse(preferences.contains(AwgClientKeypairStore.KEY_PRIVATE_KEY_BASE64))
        val ciphertext = preferences.getString(AwgClientKeypairStore.KEY_ENCRYPTED_PRIVATE_KEY_BASE64, null)
        assertNotNull(ciphertext)
        assertTrue(ciphertext!!.contains('.'))
    }

    // RFC 7748's first X25519 key pair: a legacy plaintext private key is moved into the encrypted
    // entry and its public key is derived from it.
    @Test
    fun legacyPlaintextKeyIsMigratedAndItsPublicKeyDerived() {
        val privateKey = hex("7707424a079a42c75475c4f8a03391df5bd0a774af47a81c34a6d18b90bf13eb")
        // clear() removes anything an earlier write left, so the store sees only the plaintext
        // key. commit() writes synchronously before the store reads.
        preferences.edit().clear().putString(AwgClientKeypairStore.KEY_PRIVATE_KEY_BASE64, Base64.getEncoder().encodeToString(privateKey)).commit()
        val publicKey = AwgClientKeypairStore(context).getOrCreatePublicKey()
        assertEquals(Base64.getEncoder().encodeToString(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a")), publicKey)
        assertFalse(preferences.contains(AwgClientKeypairStore.KEY_PRIVATE_KEY_BASE64))
        // After migration the plaintext entry is gone, so this second read must come from the
        // encrypted entry.
        assertEquals(publicKey, AwgClientKeypairStore(context).getOrCreatePublicKey())
    }

    /**
     * Reads two hex digits per byte. toInt(16) gives 0..255, and toByte() wraps values above 127,
     * so "ff" becomes -1. A string of odd length loses its last digit.
     */
    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
