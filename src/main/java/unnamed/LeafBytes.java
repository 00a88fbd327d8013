/*
 * Holds a byte array as given, without copying it.
 */
package unnamed;

/** A flat piece of a byte rope. */
public final class LeafBytes {
    public final byte[] bytes;

    public LeafBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
