/*
 * A Map backed by a public TreeMap, so entries stay ordered by key and every lookup, insert and
 * removal goes straight to the tree. The entry set is a MapViewSet built over this map.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Set;
import java.util.TreeMap;

/** A map kept sorted by its comparable keys. */
public final class SortedArrayMap extends AbstractMap {
    public final TreeMap entries = new TreeMap();

    public Object putEntry(Comparable key, Object value) {
        return entries.put(key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        // The cast makes a key that is not Comparable fail here with ClassCastException before the
        // tree is touched.
        return putEntry((Comparable) key, value);
    }

    @Override
    public Object get(Object key) {
        return entries.get(key);
    }

    @Override
    public Object remove(Object key) {
        return entries.remove(key);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Set entrySet() {
        return new MapViewSet(this, 2);
    }
}
