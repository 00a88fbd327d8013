package unnamed;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

/**
 * A raw 32-byte Ed25519 public key.
 */
public final class RequestHolder {
    private final Ed25519PublicKeyParameters parameters;

    public RequestHolder(byte[] publicKey) {
        this.parameters = new Ed25519PublicKeyParameters(publicKey, 0);
    }

    Ed25519PublicKeyParameters parameters() {
        return parameters;
    }
}
