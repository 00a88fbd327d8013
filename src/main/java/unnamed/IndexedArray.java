/*
 * Parallel key and value arrays, where size counts the slots in use.
 */
package unnamed;

/** Values kept under int keys, in key order. */
public final class IndexedArray {
    public int[] keys = new int[0];
    public Object[] values = new Object[0];
    public int size;

    public Object valueAt(int index) {
        // Checks against size, not the array length, so slots beyond size are rejected. A negative
        // index falls to the array's own bounds check.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }
}
