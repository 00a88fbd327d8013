/*
 * Set view over one of several map types, chosen by kind: 0 for a CompactArrayMap, 1 for an
 * IndexedMap, and 2 or 3 for a SortedArrayMap iterated in mode 0 or 1. Each Set method switches on
 * kind. It either calls the map directly or falls back to AbstractSet, whose defaults work through
 * iterator() and size(). On the kinds that handle them directly, add, contains and remove cast
 * their argument to Map.Entry, so other objects fail with ClassCastException.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public final class MapViewSet extends AbstractSet {
    /**
     * Any value outside 0 to 3 reaches the default branches, which treat it like 3 in iterator and
     * size.
     */
    public final int kind;
    public final Map map;

    public MapViewSet(Map map, int kind) {
        this.kind = kind;
        this.map = map;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean add(Object obj) {
        boolean contains;
        // Only kinds 2 and 3 accept additions; other kinds reach AbstractCollection.add, which
        // throws UnsupportedOperationException. putEntry is called, and true returned, only when
        // the map does not already hold an equal value for the key.
        switch (this.kind) {
            case 2:
                Map.Entry entry = (Map.Entry) obj;
                contains = contains(entry);
                if (!contains) {
                    ((SortedArrayMap) this.map).putEntry((Comparable) entry.getKey(), entry.getValue());
                }
                return !contains;
            case 3:
                Map.Entry entry2 = (Map.Entry) obj;
                contains = contains(entry2);
                if (!contains) {
                    ((SortedArrayMap) this.map).putEntry((Comparable) entry2.getKey(), entry2.getValue());
                }
                return !contains;
            default:
                return super.add(obj);
        }
    }

    @Override // java.util.AbstractSet, java.util.AbstractCollection, java.util.Collection, java.util.Set
    public void clear() {
        // Kinds 0 and 1 clear through AbstractCollection.clear, which removes elements one by one
        // through the iterator.
        switch (this.kind) {
            case 2:
                ((SortedArrayMap) this.map).clear();
                break;
            case 3:
                ((SortedArrayMap) this.map).clear();
                break;
            default:
                super.clear();
                break;
        }
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean contains(Object obj) {
        // An entry matches when the map's value for its key is the same reference as the entry's
        // value or equals it. If get returns null for an absent key, an entry with a null value
        // also matches a key the map lacks. Kind 0 falls back to a linear scan over iterator().
        switch (this.kind) {
            case 1:
                Map.Entry entry = (Map.Entry) obj;
                Object current = ((IndexedMap) this.map).get(entry.getKey());
                Object expected = entry.getValue();
                return current == expected || (current != null && current.equals(expected));
            case 2:
                Map.Entry entry2 = (Map.Entry) obj;
                Object key = entry2.getKey();
                Object obj2 = ((SortedArrayMap) this.map).get(key);
                Object value = entry2.getValue();
                return obj2 == value || (obj2 != null && obj2.equals(value));
            case 3:
                Map.Entry entry3 = (Map.Entry) obj;
                Object key2 = entry3.getKey();
                Object obj3 = ((SortedArrayMap) this.map).get(key2);
                Object value2 = entry3.getValue();
                return obj3 == value2 || (obj3 != null && obj3.equals(value2));
            default:
                return super.contains(obj);
        }
    }

    @Override // java.util.AbstractCollection, java.lang.Iterable, java.util.Collection, java.util.Set
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new CompactArrayMapIterator((CompactArrayMap) this.map);
            case 1:
                // Kind 1 calls refresh on the map before building its iterator, just as size does
                // before reading count.
                IndexedMap indexedMap = (IndexedMap) this.map;
                indexedMap.refresh();
                return new IndexedMapIterator(indexedMap);
            case 2:
                return new SortedMapIterator((SortedArrayMap) this.map, 0);
            default:
                return new SortedMapIterator((SortedArrayMap) this.map, 1);
        }
    }

    @Override // java.util.AbstractSet, java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean remove(Object obj) {
        switch (this.kind) {
            // Removal first checks that the key maps to an equal value. An entry with the right
            // key but a different value leaves the map unchanged and returns false.
            case 2:
                Map.Entry entry = (Map.Entry) obj;
                boolean contained = contains(entry);
                if (contained) {
                    ((SortedArrayMap) this.map).remove(entry.getKey());
                }
                return contained;
            case 3:
                Map.Entry entry2 = (Map.Entry) obj;
                boolean contained2 = contains(entry2);
                if (contained2) {
                    ((SortedArrayMap) this.map).remove(entry2.getKey());
                }
                return contained2;
            default:
                return super.remove(obj);
        }
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final int size() {
        switch (this.kind) {
            case 0:
                // Kind 0 reads the map's count field directly, with no refresh call, unlike kind
                // 1.
                return ((CompactArrayMap) this.map).count;
            case 1:
                IndexedMap indexedMap = (IndexedMap) this.map;
                indexedMap.refresh();
                return indexedMap.count;
            case 2:
                SortedArrayMap sortedMap = (SortedArrayMap) this.map;
                return sortedMap.size();
            default:
                SortedArrayMap entryMap = (SortedArrayMap) this.map;
                return entryMap.size();
        }
    }
}
