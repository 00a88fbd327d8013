/*
 * Shows an array as a fixed-size list without copying, so later writes to the array show through;
 * AbstractList rejects add, set and remove.
 */
package unnamed;

import java.util.AbstractList;

/** A read-only list over an array. */
public final class ArrayReadOnlyList extends AbstractList<Object> {
    private final Object[] items;

    public ArrayReadOnlyList(Object[] items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
