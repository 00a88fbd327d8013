package unnamed;

import java.util.Map;

/** String joins the decompiled code builds messages with. */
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
}
