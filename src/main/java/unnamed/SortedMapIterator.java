/*
 * Walks the TreeMap's own entry-set iterator, so entries come in ascending key order and remove
 * deletes the last returned entry from the backing map. Changing the map any other way during
 * iteration makes the TreeMap iterator throw ConcurrentModificationException.
 */
package unnamed;

import java.util.Iterator;

/** Iterates a sorted map's entries in key order; removal removes from the map. */
public final class SortedMapIterator implements Iterator {
    private final Iterator entries;
    public final int kind;

    public SortedMapIterator(SortedArrayMap map, int kind) {
        this.entries = map.entries.entrySet().iterator();
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Object next() {
        return entries.next();
    }

    @Override
    public void remove() {
        entries.remove();
    }
}
