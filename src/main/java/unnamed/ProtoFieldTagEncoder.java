/*
 * Registers at class load a schema entry made of a tag-1 description nested inside a tag-2
 * description, and exposes one shared encoder instance.
 */
package unnamed;

public final class ProtoFieldTagEncoder implements ObjectEncoder {
    public static final ProtoFieldTagEncoder INSTANCE = new ProtoFieldTagEncoder();

    static {
        SchemaRegistry.register(SchemaRegistry.describe(ProtobufTag.class, SchemaRegistry.withTag(SchemaRegistry.describe(ProtobufTag.class, new ProtobufTagImpl(1)), 2)));
    }

    // Always fails: a null value throws NullPointerException, any other value ClassCastException.
    @Override
    public final void encode(final Object o, final Object o2) {
        if (o == null) {
            // If o2 is not an ObjectWriter, this cast throws ClassCastException first.
            final ObjectWriter writer = (ObjectWriter) o2;
            throw null;
        }
        throw new ClassCastException();
    }
}
