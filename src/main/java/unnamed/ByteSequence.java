/*
 * An immutable byte string compared by content: the constructor clones the input, so later writes
 * to the caller's array leave it unchanged, and equals and hashCode both use the bytes.
 */
package unnamed;

import java.util.Arrays;

/** Protobuf-lite's immutable byte string. */
public final class ByteSequence {
    public static final ByteSequence EMPTY = new ByteSequence(new byte[0]);
    private final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteSequence && Arrays.equals(bytes, ((ByteSequence) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
