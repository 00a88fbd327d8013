/*
 * Makes an Ed25519 key pair with BouncyCastle and signs JSON bundles with it. The public key is
 * exported in the same URL-safe, unpadded Base64 that the signature and payload use, so a test can
 * register publicKey as a trusted pin and then have sign produce bundles that verify against it.
 * newKey gives further keys from the same generator, whose public halves are not exported.
 */
package com.obvoro.client.tunnel

import android.util.Base64
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/** A signing key a test makes and pins, and bundles signed with it as the backend signs them. */
class TestSigning {
    /**
     * URL-safe alphabet, no '=' padding and no line breaks: the form used for the key, the payload
     * and the signature.
     */
    private val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    private val generator = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(java.security.SecureRandom())) }
    val key: Ed25519PrivateKeyParameters = generator.generateKeyPair().private as Ed25519PrivateKeyParameters
    val publicKey: String = Base64.encodeToString((key.generatePublicKey() as Ed25519PublicKeyParameters).encoded, flags)

    fun newKey(): Ed25519PrivateKeyParameters = generator.generateKeyPair().private as Ed25519PrivateKeyParameters

    /**
     * The caller's bundle is not changed: the result is a copy with an authenticity object added,
     * and key_id defaults to the pinned "test-key".
     */
    fun sign(bundle: JSONObject, keyId: String = "test-key", with: Ed25519PrivateKeyParameters = key): JSONObject {
        val payload = bundle.toString().toByteArray()
        val signer = Ed25519Signer().apply { init(true, with) }
        // The signature covers a fixed prefix line followed by the payload, while signed_payload
        // holds the payload alone, so a verifier must prepend the same prefix.
        val message = "obvoro.runtime.client.v1\n".toByteArray() + payload
        signer.update(message, 0, message.size)
        return JSONObject(bundle.toString()).put(
            "authenticity",
            JSONObject().put("alg", "Ed25519").put("key_id", keyId)
                .put("signed_payload", Base64.encodeToString(payload, flags))
                .put("value", Base64.encodeToString(signer.generateSignature(), flags)),
        )
    }
}
