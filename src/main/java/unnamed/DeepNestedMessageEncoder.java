/*
 * Singleton encoder whose class initializer registers a ProtobufTag chain built from the inside
 * out: tag 1, wrapped by indexed with 2, then with 3, then with 4. Its encode throws on every
 * call, NullPointerException for a null value and ClassCastException otherwise.
 */
package unnamed;

public final class DeepNestedMessageEncoder implements ObjectEncoder {
    public static final DeepNestedMessageEncoder INSTANCE;

    static {
        DeepNestedMessageEncoder encoder = new DeepNestedMessageEncoder();
        INSTANCE = encoder;
        SchemaRegistry.register(SchemaRegistry.forClass(ProtobufTag.class, SchemaRegistry.indexed(SchemaRegistry.forClass(ProtobufTag.class, SchemaRegistry.indexed(SchemaRegistry.forClass(ProtobufTag.class, SchemaRegistry.indexed(SchemaRegistry.forClass(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)), 4)));
    }

    @Override // unnamed.ObjectEncoder
    public final void encode(Object value, Object output) {
        if (value == null) {
            ObjectWriter writer = (ObjectWriter) output;
            throw null;
        }
        throw new ClassCastException();
    }
}
