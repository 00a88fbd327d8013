package unnamed;

public final class DeepNestedMessageEncoder implements MessageEncoder {
    public static final DeepNestedMessageEncoder INSTANCE;

    static {
        DeepNestedMessageEncoder encoder = new DeepNestedMessageEncoder();
        INSTANCE = encoder;
        SchemaRegistry.register(SchemaRegistry.forClass(NestedMessage.class, SchemaRegistry.indexed(SchemaRegistry.forClass(NestedMessage.class, SchemaRegistry.indexed(SchemaRegistry.forClass(NestedMessage.class, SchemaRegistry.indexed(SchemaRegistry.forClass(NestedMessage.class, new NestedMessageFactory(1)), 2)), 3)), 4)));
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
