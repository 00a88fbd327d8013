package unnamed;

import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Ed25519 verification of a message written in parts, handing on to BouncyCastle's signer.
 */
public final class SignatureVerifier {
    private final Ed25519Signer signer = new Ed25519Signer();
    private final java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();

    public void reset() {
        message.reset();
    }

    public void write(byte[] bytes, int offset, int length) {
        message.write(bytes, offset, length);
    }

    public boolean verify(RequestHolder publicKey, byte[] signature) {
        signer.init(false, publicKey.parameters());
        byte[] bytes = message.toByteArray();
        signer.update(bytes, 0, bytes.length);
        return signer.verifySignature(signature);
    }
}
