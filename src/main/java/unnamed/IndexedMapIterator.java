/*
 * Walks the backing LinkedHashMap's entries in insertion order and yields each one as a Map.Entry.
 * remove is not overridden, so it throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

/** Iterates an indexed map's entries. */
public final class IndexedMapIterator implements Iterator {
    private final Iterator<Map.Entry> entries;

    public IndexedMapIterator(IndexedMap map) {
        this.entries = map.entries.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Object next() {
        return entries.next();
    }
}
