package unnamed;

import kotlin.text.CharsKt;

/** Kotlin's Char.isWhitespace. */
public final class CharUtil {
    private CharUtil() {
    }

    public static boolean isWhitespace(char c) {
        return CharsKt.isWhitespace(c);
    }
}
