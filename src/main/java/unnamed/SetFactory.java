package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's setOf: a set that keeps the given order. */
public final class SetFactory {
    private SetFactory() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }

    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return setOf(elements);
    }
}
