/*
 * Walks a CompactArrayMap's first count slots in order, returning each pair as an immutable entry
 * snapshot.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates a compact array map's entries. */
public final class CompactArrayMapIterator implements Iterator {
    private final CompactArrayMap map;
    private int index;

    public CompactArrayMapIterator(CompactArrayMap map) {
        this.map = map;
    }

    @Override
    public boolean hasNext() {
        return index < map.count;
    }

    @Override
    public Object next() {
        // count is reread on each step, so keys added mid-walk are visited; past the end next
        // throws NoSuchElementException.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int current = index++;
        return new AbstractMap.SimpleImmutableEntry(map.keys[current], map.values[current]);
    }
}
