/*
 * Holds its two halves by reference as untyped fields, so either may itself be another ByteRope.
 */
package unnamed;

/** A byte string made of two halves, each a rope or a flat piece. */
public final class ByteRope {
    public final Object left;
    public final Object right;

    public ByteRope(Object left, Object right) {
        this.left = left;
        this.right = right;
    }
}
