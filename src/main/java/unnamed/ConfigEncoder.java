/*
 * Singleton encoder whose class initializer registers a schema: a tag-1 ProtobufTag wrapped by
 * SchemaRegistry.tagged with 2. encode never returns normally: a null value ends in a
 * NullPointerException from throw null, and any other value ends in a ClassCastException.
 */
package unnamed;

public final class ConfigEncoder implements ObjectEncoder {
    public static final ConfigEncoder INSTANCE;

    static {
        ConfigEncoder encoder = new ConfigEncoder();
        INSTANCE = encoder;
        SchemaRegistry.register(SchemaRegistry.forClass(ProtobufTag.class, SchemaRegistry.tagged(SchemaRegistry.forClass(ProtobufTag.class, new ProtobufTagImpl(1)), 2)));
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
