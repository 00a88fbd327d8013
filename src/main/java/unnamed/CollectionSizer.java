package unnamed;

import java.util.Collection;

/**
 * The initial capacity Kotlin's map/filter use for a list made from an iterable.
 */
public final class CollectionSizer {
    private CollectionSizer() {
    }

    public static int collectionSizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
