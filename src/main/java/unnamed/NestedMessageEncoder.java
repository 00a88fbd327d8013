package unnamed;

public final class NestedMessageEncoder implements MessageEncoder {
    public static final NestedMessageEncoder INSTANCE;

    static {
        NestedMessageEncoder encoder = new NestedMessageEncoder();
        INSTANCE = encoder;
        SchemaRegistry.register(SchemaRegistry.forClass(NestedMessage.class, SchemaRegistry.indexed(SchemaRegistry.forClass(NestedMessage.class, SchemaRegistry.indexed(SchemaRegistry.forClass(NestedMessage.class, new NestedMessageFactory(1)), 2)), 3)));
    }

    @Override // unnamed.MessageEncoder
    public final void encode(Object value, Object output) {
        if (value == null) {
            ObjectWriter writer = (ObjectWriter) output;
            throw null;
        }
        throw new ClassCastException();
    }
}
