/*
 * Singleton encoder whose class initializer registers a ProtobufTag chain built from the inside
 * out: tag 1, wrapped by indexed with 2, then with 3. Its encode throws on every call,
 * NullPointerException for a null value and ClassCastException otherwise.
 */
package unnamed;

public final class NestedMessageEncoder implements ObjectEncoder {
    public static final NestedMessageEncoder INSTANCE;

    static {
        NestedMessageEncoder encoder = new NestedMessageEncoder();
        INSTANCE = encoder;
        SchemaRegistry.register(SchemaRegistry.forClass(ProtobufTag.class, SchemaRegistry.indexed(SchemaRegistry.forClass(ProtobufTag.class, SchemaRegistry.indexed(SchemaRegistry.forClass(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)));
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
