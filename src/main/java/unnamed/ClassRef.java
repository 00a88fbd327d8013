package unnamed;

import kotlin.jvm.internal.ClassReference;

/** A Kotlin class reference. */
public final class ClassRef {
    private final ClassReference reference;

    public ClassRef(Class<?> type) {
        this.reference = new ClassReference(type);
    }

    public String qualifiedName() {
        return reference.getQualifiedName();
    }
}
