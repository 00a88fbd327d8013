// Stand-in for org.amnezia.awg.crypto.Key (outside code: the AmneziaWG library). A 32-byte
// Curve25519 key with Base64 in and out; the public key is computed with the JDK's X25519.
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyAgreement;

public final class Key {
    public static final int KEY_LENGTH = 32;
    private final byte[] key;

    private Key(byte[] key) {
        this.key = key.clone();
    }

    public static Key fromBase64(String text) {
        byte[] decoded = Base64.getDecoder().decode(text);
        // A wrong length or bad Base64 throws an unchecked IllegalArgumentException here, while
        // the library throws its checked KeyFormatException.
        if (decoded.length != KEY_LENGTH) {
            throw new IllegalArgumentException("key must be " + KEY_LENGTH + " bytes");
        }
        return new Key(decoded);
    }

    /** A random scalar, clamped as Curve25519 private keys are. */
    public static Key generatePrivateKey() {
        byte[] scalar = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(scalar);
        scalar[0] &= (byte) 248;
        scalar[31] &= (byte) 127;
        scalar[31] |= (byte) 64;
        return new Key(scalar);
    }

    /** X25519(private, 9): the public key that belongs to the private one. */
    public static Key generatePublicKey(Key privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH", "SunEC");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH", "SunEC");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.key)));
            agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return new Key(agreement.generateSecret());
        } catch (Exception error) {
            throw new IllegalStateException("X25519 failed", error);
        }
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public boolean equals(Object other) {
        // Arrays.equals stops at the first byte that differs, whereas the library's Key compares
        // keys in constant time.
        return other instanceof Key && Arrays.equals(key, ((Key) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
