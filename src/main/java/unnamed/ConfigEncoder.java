package unnamed;

public final class ConfigEncoder implements MessageEncoder {
    public static final ConfigEncoder INSTANCE;

    static {
        ConfigEncoder encoder = new ConfigEncoder();
        INSTANCE = encoder;
        SchemaRegistry.register(MessageDescriptors.forClass(ConfigMessage2.class, SchemaRegistry.tagged(MessageDescriptors.forClass(ConfigMessage2.class, new ReferenceFactory(1)), 2)));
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
