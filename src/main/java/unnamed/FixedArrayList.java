/*
 * A read-only list view over the first size slots of a backing array. The array is not copied, so
 * writes to it show through.
 */
package unnamed;

import java.util.AbstractList;

/** The first [size] elements of an array as a fixed-size list. */
public final class FixedArrayList extends AbstractList<Object> {
    private final Object[] items;
    private final int size;

    public FixedArrayList(Object[] items, int size) {
        this.items = items;
        this.size = size;
    }

    @Override
    public Object get(int index) {
        // Bounds are checked against size, not the array length. For example, with a 10-slot array
        // and size 3, get(3) throws even though items[3] exists.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return items[index];
    }

    @Override
    public int size() {
        return size;
    }
}
