/*
 * Rejects arrays whose leading elements include a null.
 */
package unnamed;

/** Argument checks on arrays. */
public final class ArrayChecks {
    private ArrayChecks() {
    }

    /** Throws NullPointerException naming the first of the first [count] elements that is null. */
    public static void checkNotNullElements(Object[] items, int count) {
        // Indices from count up are not checked; count 0 checks nothing, and a count past the
        // array's length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < count; i++) {
            if (items[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
    }
}
