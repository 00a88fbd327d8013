/*
 * When the class loads, builds a field description from a protobuf tag annotation numbered 1,
 * moved on with a further index of 2 and annotated again. INSTANCE is the single shared encoder.
 */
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
        SchemaRegistry.buildField(SchemaRegistry.attachAnnotation(ProtobufTag.class,
                SchemaRegistry.nextIndex(SchemaRegistry.attachAnnotation(ProtobufTag.class, new ProtobufTagImpl(1)), 2)));
    }
}
