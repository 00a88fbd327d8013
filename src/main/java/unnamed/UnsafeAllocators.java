/*
 * Looks up Unsafe by reflection on every call and uses allocateInstance, so the new object's
 * fields hold their default values and no constructor or field initializer runs. Reflective
 * failures propagate through the declared Exception.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Makes an instance of a class without running a constructor, through the JVM's Unsafe.
 */
public final class UnsafeAllocators {
    public static final UnsafeAllocators allocator = new UnsafeAllocators();

    private UnsafeAllocators() {
    }

    public Object newInstance(Class<?> type) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
        return allocate.invoke(unsafe, type);
    }
}
