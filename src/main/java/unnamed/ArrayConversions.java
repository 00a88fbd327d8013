package unnamed;

import java.util.Arrays;
import java.util.List;

/** An array as a list. */
public final class ArrayConversions {
    private ArrayConversions() {
    }

    public static List<Object> toList(Object[] items) {
        return Arrays.asList(items);
    }
}
