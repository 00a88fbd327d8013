package unnamed;

import kotlin.collections.MapsKt;

/** Kotlin's mapCapacity: the initial capacity of a hash map that holds the given count. */
public final class MapUtil {
    private MapUtil() {
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static int capacityFor(int expectedSize) {
        return mapCapacity(expectedSize);
    }
}
