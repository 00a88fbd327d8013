package unnamed;

import java.util.Map;

/** String joins the decompiled code builds messages with, and the encoders' property maps. */
public final class MapUtils {
    private MapUtils() {
    }

    public static String concat(Object... parts) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts) {
            out.append(part);
        }
        return out.toString();
    }

    public static String format(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    /** A one-entry hash map. */
    public static java.util.HashMap hashMapOf(Object key, Object value) {
        java.util.HashMap map = new java.util.HashMap();
        map.put(key, value);
        return map;
    }

    /** An unmodifiable copy. */
    public static Map copyOf(java.util.HashMap map) {
        return java.util.Collections.unmodifiableMap(new java.util.HashMap(map));
    }
}
