package unnamed;

import java.util.Collections;
import java.util.List;

import kotlin.collections.ArraysKt;

/** Kotlin's listOf under the names the decompiled callers use. */
public final class CallbackInfoFactory {
    private CallbackInfoFactory() {
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return ArraysKt.asList(elements);
    }

    public static <T> List<T> of(T[] elements) {
        return listOf(elements);
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }

    public static <T> List<T> listOfSingle(T element) {
        return singletonList(element);
    }

    public static <T> List<T> singleItemList(T element) {
        return singletonList(element);
    }

    public static <T> List<T> singleton(T element) {
        return singletonList(element);
    }

    public static <T> List<T> wrap(T element) {
        return singletonList(element);
    }

    public static <T> List<T> create(T element) {
        return singletonList(element);
    }
}
