/*
 * Stores the array without copying, so later writes to that array change this value.
 */
package unnamed;

/** A length-delimited field value of an unknown-field set. */
public final class ByteStringValue {
    public final byte[] bytes;

    public ByteStringValue(byte[] bytes) {
        this.bytes = bytes;
    }
}
