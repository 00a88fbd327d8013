package unnamed;

public final class ProtoTagEncoder implements ObjectEncoder {
    public static final ProtoTagEncoder INSTANCE = new ProtoTagEncoder();

    static {
        SchemaRegistry.register(MessageDescriptors.describe(ProtoTag.class, MessageDescriptors.withTag(MessageDescriptors.describe(ProtoTag.class, new ProtoTagImpl(1)), 2)));
    }

    // Always fails: a null value throws NullPointerException, any other value ClassCastException.
    @Override
    public final void encode(final Object o, final Object o2) {
        if (o == null) {
            final ObjectWriter writer = (ObjectWriter) o2;
            throw null;
        }
        throw new ClassCastException();
    }
}
