package unnamed;

public final class FieldIndexMessageRegistrar implements ObjectEncoder {

    public static final FieldIndexMessageRegistrar INSTANCE = new FieldIndexMessageRegistrar();

    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ObjectWriter writer = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        SchemaRegistry.buildField(MessageDescriptors.attachAnnotation(FieldIndex.class,
                SchemaRegistry.nextIndex(MessageDescriptors.attachAnnotation(FieldIndex.class, new FieldIndexImpl(1)), 2)));
    }
}
