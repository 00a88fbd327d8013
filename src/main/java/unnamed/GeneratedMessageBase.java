/*
 * An abstract base in which each subclass answers numbered operations through dynamicMethod.
 * runMethod and newMutableInstance are shortcuts that pass a null argument; operation 4 yields a
 * fresh instance. Default instances are kept per class in a static concurrent map, which any
 * thread may update.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Protobuf-lite's generated-message base. Subclasses answer {@link #dynamicMethod} by number:
 * 1 initialization state, 2 record it, 3 message info, 4 new instance, 5 builder, 6 default instance.
 */
public abstract class GeneratedMessageBase extends MessageLiteBase {
    private static final ConcurrentHashMap<Class<?>, GeneratedMessageBase> DEFAULT_INSTANCES = new ConcurrentHashMap<>();
    public UnknownFieldSet unknownFields = UnknownFieldSet.DEFAULT_INSTANCE;

    public abstract Object dynamicMethod(int method, GeneratedMessageBase argument);

    public static void registerDefaultInstance(Class<?> type, GeneratedMessageBase defaultInstance) {
        // A later registration for the same class replaces the earlier one.
        DEFAULT_INSTANCES.put(type, defaultInstance);
    }

    public final Object runMethod(int method) {
        return dynamicMethod(method, null);
    }

    public final GeneratedMessageBase newMutableInstance() {
        // The cast assumes that the subclass returns a GeneratedMessageBase for operation 4; any
        // other return type throws ClassCastException.
        return (GeneratedMessageBase) runMethod(4);
    }
}
