/*
 * Registers, once at class load, a schema entry built by nesting field descriptions tagged 1, 2, 3
 * and 4 inside one another, and exposes a single shared encoder.
 */
package unnamed;

public final class ProtoFieldNumberChainEncoder implements ObjectEncoder {
    public static final ProtoFieldNumberChainEncoder INSTANCE = new ProtoFieldNumberChainEncoder();

    static {
        SchemaRegistry.register(SchemaRegistry.describeField(ProtobufTag.class, SchemaRegistry.withFieldTag(SchemaRegistry.describeField(ProtobufTag.class, SchemaRegistry.withFieldTag(SchemaRegistry.describeField(ProtobufTag.class, SchemaRegistry.withFieldTag(SchemaRegistry.describeField(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)), 4)));
    }

    // Always fails: a null value throws NullPointerException, any other value ClassCastException.
    @Override
    public final void encode(final Object o, final Object o2) {
        if (o == null) {
            // A non-ObjectWriter o2 fails this cast with ClassCastException before the throw is
            // reached.
            final ObjectWriter writer = (ObjectWriter) o2;
            throw null;
        }
        throw new ClassCastException();
    }
}
