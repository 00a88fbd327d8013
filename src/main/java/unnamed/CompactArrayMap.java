/*
 * A mutable map storing entries in parallel arrays in insertion order and finding keys by linear
 * scan with Kotlin equality, so a null key matches a null key.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Set;

/** A map kept in two parallel arrays, for few entries. */
public final class CompactArrayMap extends AbstractMap {
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];
    public int count;

    private int indexOf(Object key) {
        for (int index = 0; index < count; index++) {
            if (Intrinsics.areEqual(keys[index], key)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public Object put(Object key, Object value) {
        int index = indexOf(key);
        if (index >= 0) {
            Object previous = values[index];
            values[index] = value;
            return previous;
        }
        // Both arrays start with four slots and double when full, so the fifth new key grows them
        // to eight; keys already present are updated in place.
        if (count == keys.length) {
            keys = Arrays.copyOf(keys, count * 2);
            values = Arrays.copyOf(values, count * 2);
        }
        keys[count] = key;
        values[count++] = value;
        return null;
    }

    @Override
    public Set entrySet() {
        return new MapViewSet(this, 0);
    }
}
