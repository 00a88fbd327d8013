package unnamed;

import java.math.BigDecimal;

import kotlin.text.StringsKt;

/**
 * Kotlin's toIntOrNull/toLongOrNull for Java callers, and the decimal parse of lazily parsed
 * numbers.
 */
public final class NumberParser {
    private NumberParser() {
    }

    public static Integer b(String text) {
        return parseIntOrNull(text);
    }

    public static Integer parseIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Long parseLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static BigDecimal parseDecimal(String text) {
        return new BigDecimal(text);
    }
}
