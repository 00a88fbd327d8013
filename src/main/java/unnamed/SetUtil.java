package unnamed;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Collection helpers of the Kotlin standard library, under the names the decompiled callers use. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class SetUtil {
    private SetUtil() {
    }

    public static <T> T first(List<T> list) {
        return CollectionsKt.first(list);
    }

    public static <T> T last(List<T> list) {
        return CollectionsKt.last(list);
    }

    /** firstOrNull. */
    public static <T> T i(List<T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> List<T> copyOf(Iterable<T> items) {
        return CollectionsKt.toList(items);
    }

    public static <T> boolean contains(Iterable<T> items, T element) {
        return CollectionsKt.contains(items, element);
    }

    public static <T> java.util.ArrayList<T> concat(Collection<T> first, Iterable<T> second) {
        java.util.ArrayList<T> result = new java.util.ArrayList<>(first);
        CollectionsKt.addAll(result, second);
        return result;
    }

    public static byte[] toByteArray(Collection<Byte> bytes) {
        return CollectionsKt.toByteArray(bytes);
    }

    /** joinToString(separator, prefix, postfix, transform) with the prefix and postfix defaults the mask names. */
    public static <T> String joinToString(Iterable<T> items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform);
    }
}
