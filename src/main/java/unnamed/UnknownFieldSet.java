/*
 * Parallel tag and value arrays that hold count entries, with capacity that can exceed count.
 * Equality and hashing look only at the first count slots, so spare capacity never affects them.
 */
package unnamed;

import java.util.Arrays;

/** Protobuf-lite's unknown fields: parallel tags and values. */
public final class UnknownFieldSet {
    /**
     * The shared empty, immutable set that UnknownFieldHelper swaps out, by identity, before any
     * write.
     */
    public static final UnknownFieldSet DEFAULT_INSTANCE = new UnknownFieldSet(0, new int[0], new Object[0], false);
    public int count;
    public int[] tags;
    public Object[] objects;
    /**
     * -1 means no size is cached; a merge sets it back to -1.
     */
    public int memoizedSerializedSize = -1;
    public boolean isMutable;

    public UnknownFieldSet(int count, int[] tags, Object[] objects, boolean isMutable) {
        this.count = count;
        this.tags = tags;
        this.objects = objects;
        this.isMutable = isMutable;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UnknownFieldSet)) {
            return false;
        }
        UnknownFieldSet set = (UnknownFieldSet) other;
        // deepEquals compares values that are themselves arrays by their contents; count is
        // checked first so that arrays of different lengths are ruled out early.
        return count == set.count && Arrays.equals(Arrays.copyOf(tags, count), Arrays.copyOf(set.tags, set.count))
                && Arrays.deepEquals(Arrays.copyOf(objects, count), Arrays.copyOf(set.objects, set.count));
    }

    @Override
    public int hashCode() {
        return (31 * (527 + count) + Arrays.hashCode(Arrays.copyOf(tags, count))) * 31 + Arrays.deepHashCode(Arrays.copyOf(objects, count));
    }
}
