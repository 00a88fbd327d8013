package unnamed;

/** Kotlin's String.equals(other, ignoreCase = true) for Java callers. */
public final class StringJvmUtils {
    private StringJvmUtils() {
    }

    public static boolean equalsIgnoreCase(String text, String other) {
        return text == null ? other == null : text.equalsIgnoreCase(other);
    }

    /** Kotlin's String.replace(old, new): every occurrence, case-sensitive. */
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
