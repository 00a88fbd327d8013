package unnamed;

/** Kotlin class references for Java classes. */
public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    public static ClassRef classOf(Class<?> type) {
        return new ClassRef(type);
    }
}
