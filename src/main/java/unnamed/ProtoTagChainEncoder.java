/*
 * Registers at class load a three-level schema entry, nesting tag 1 inside tag 2 inside tag 3, and
 * exposes one shared encoder instance.
 */
package unnamed;

public final class ProtoTagChainEncoder implements ObjectEncoder {
    public static final ProtoTagChainEncoder INSTANCE = new ProtoTagChainEncoder();

    static {
        SchemaRegistry.register(SchemaRegistry.describe(ProtobufTag.class, SchemaRegistry.withTag(SchemaRegistry.describe(ProtobufTag.class, SchemaRegistry.withTag(SchemaRegistry.describe(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)));
    }

    // Always fails: a null value throws NullPointerException, any other value ClassCastException.
    @Override
    public final void encode(final Object o, final Object o2) {
        if (o == null) {
            // A non-ObjectWriter o2 makes this cast throw ClassCastException instead.
            final ObjectWriter writer = (ObjectWriter) o2;
            throw null;
        }
        throw new ClassCastException();
    }
}
