package unnamed;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

/**
 * A merged holder: a raw 32-byte Ed25519 public key, a request encoder's configuration, or a
 * channel reply's payload.
 */
public final class RequestHolder {
    private final Ed25519PublicKeyParameters parameters;
    /** The request encoder's configuration, when this holds an encoder. */
    public Object encoderConfig;
    private Object payload;

    public RequestHolder(byte[] publicKey) {
        this.parameters = new Ed25519PublicKeyParameters(publicKey, 0);
    }

    /** The value this holds for a channel reply. */
    public Object getPayload() {
        return payload;
    }

    Ed25519PublicKeyParameters parameters() {
        return parameters;
    }
}
