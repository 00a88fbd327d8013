/*
 * Appends one generated message's unknown fields after another's, growing the receiver's parallel
 * tag and value arrays in place through the writable set the helper hands back.
 */
package unnamed;

/** Schema helpers of generated messages. */
public final class SchemaUtil {
    private SchemaUtil() {
    }

    /** Appends the other message's unknown fields to the message's. */
    public static void mergeUnknownFields(UnknownFieldHelper helper, Object message, Object other) {
        UnknownFieldSet from = ((GeneratedMessageBase) other).unknownFields;
        // An empty source returns before the helper is called, so the receiver keeps whatever set
        // it had, including the shared default.
        if (from.count == 0) {
            return;
        }
        UnknownFieldSet into = helper.getMutableUnknownFields(message);
        int count = into.count + from.count;
        // Arrays grow to exactly the merged count and never shrink. For example, 3 entries held at
        // capacity 8 plus 6 incoming give count 9, so both arrays become length 9.
        into.tags = java.util.Arrays.copyOf(into.tags, Math.max(count, into.tags.length));
        into.objects = java.util.Arrays.copyOf(into.objects, Math.max(count, into.objects.length));
        System.arraycopy(from.tags, 0, into.tags, into.count, from.count);
        System.arraycopy(from.objects, 0, into.objects, into.count, from.count);
        into.count = count;
        // -1 marks the cached serialized size as stale, so it is worked out again after the merge.
        into.memoizedSerializedSize = -1;
    }
}
