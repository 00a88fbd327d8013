package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-512 digest that Ed25519 hashes with, one per thread.
 */
public final class Digest {
    final MessageDigest sha512;

    Digest() {
        try {
            this.sha512 = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
