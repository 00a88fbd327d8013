package unnamed;

/** Kotlin's coerceAtMost for Java callers. */
public final class MathUtil {
    private MathUtil() {
    }

    public static int clamp(int value, int maximum) {
        return Math.min(value, maximum);
    }
}
