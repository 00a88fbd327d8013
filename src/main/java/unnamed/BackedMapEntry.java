/*
 * A live Map.Entry view over one slot of a BackingMap, reading the key and value straight from the
 * map's keys and values arrays at a fixed index. The map's modCount is captured when the entry is
 * made, and every key, value or write access compares against it. An entry held across a change of
 * the map therefore fails fast instead of reading a slot whose contents may have moved.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import java.util.ConcurrentModificationException;
import java.util.Map;

public final class BackedMapEntry implements Map.Entry, ReadWriteMapEntry {
   public final BackingMap map;
   public final int index;
   public final int expectedModCount;

   public BackedMapEntry(BackingMap map, int index) {
      super();
      this.map = map;
      this.index = index;
      this.expectedModCount = this.map.modCount;
   }

   public final void checkModCount() {
      if (this.map.modCount != this.expectedModCount) {
         throw new ConcurrentModificationException("The backing map has been modified after this entry was obtained.");
      }
   }

   @Override
   public boolean equals(Object other) {
      // Equality follows the Map.Entry contract and matches any entry implementation with an equal
      // key and value, nulls included.
      if (other instanceof Map.Entry) {
         Object otherKey = ((Map.Entry)other).getKey();
         Object key = this.getKey();
         if (Intrinsics.areEqual(otherKey, key) && Intrinsics.areEqual(((Map.Entry)other).getValue(), this.getValue())) {
            return true;
         }
      }

      return false;
   }

   @Override
   public Object getKey() {
      this.checkModCount();
      Object[] keys = this.map.keys;
      int position = this.index;
      return keys[position];
   }

   @Override
   public Object getValue() {
      this.checkModCount();
      Object[] values = this.map.values;
      return values[this.index];
   }

   @Override
   public int hashCode() {
      Object key = this.getKey();
      int keyHash = key != null ? key.hashCode() : 0;
      Object value = this.getValue();
      int valueHash = value != null ? value.hashCode() : 0;
      // XOR of the key and value hashes, with null counted as 0, as the Map.Entry contract
      // requires, so equal entries of different classes hash alike.
      return keyHash ^ valueHash;
   }

   @Override
   public Object setValue(Object newValue) {
      this.checkModCount();
      BackingMap backingMap = this.map;
      backingMap.prepareForWrite();
      Object[] values = backingMap.values;
      // The values array may not exist yet; it is created on the first write and sized to the keys
      // array, so index stays in range.
      if (values == null) {
         int capacity = backingMap.keys.length;
         if (capacity < 0) {
            throw new IllegalArgumentException("capacity must be non-negative.");
         }
         values = new Object[capacity];
         backingMap.values = values;
      }

      Object previousValue = values[this.index];
      values[this.index] = newValue;
      return previousValue;
   }

   @Override
   public String toString() {
      return this.getKey() + "=" + this.getValue();
   }
}
