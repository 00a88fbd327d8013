/*
 * A map backed by an insertion-ordered LinkedHashMap. get and put go straight to the backing map,
 * and entrySet returns a MapViewSet view of kind 1.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Set;

/** A map whose entry count is brought up to date by {@link #refresh} before it is read. */
public final class IndexedMap extends AbstractMap {
    public final LinkedHashMap entries = new LinkedHashMap();
    public int count;

    public void refresh() {
        // count is a snapshot: after a put it stays stale until refresh runs again.
        count = entries.size();
    }

    @Override
    public Object get(Object key) {
        return entries.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        return entries.put(key, value);
    }

    @Override
    public Set entrySet() {
        return new MapViewSet(this, 1);
    }
}
