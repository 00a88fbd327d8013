package unnamed;

import kotlin.jvm.internal.ReflectionFactory;

/** Kotlin's reflection factory. */
public final class Reflection {
    /**
     * One ReflectionFactory, made at class load and shared by every caller through this field.
     */
    public static final ReflectionFactory factory = new ReflectionFactory();

    private Reflection() {
    }
}
