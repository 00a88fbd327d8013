package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf(pairs) for Java callers. */
public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<Object, Object> mapOf(Pair[] pairs) {
        return MapsKt.mapOf(pairs);
    }
}
