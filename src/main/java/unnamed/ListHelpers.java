package unnamed;

import java.util.List;

/** The first element of a list, or null. */
public final class ListHelpers {
    private ListHelpers() {
    }

    public static Object firstOrNull(List<?> items) {
        return items == null || items.isEmpty() ? null : items.get(0);
    }
}
