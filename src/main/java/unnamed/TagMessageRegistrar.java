/*
 * When the class loads, builds a field description from a protobuf tag annotation numbered 1,
 * stepped to 2 with withTag and annotated again. INSTANCE is the shared encoder.
 */
package unnamed;

public final class TagMessageRegistrar implements ObjectEncoder {

    public static final TagMessageRegistrar INSTANCE = new TagMessageRegistrar();

    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ObjectWriter writer = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        SchemaRegistry.buildField(SchemaRegistry.withAnnotation(ProtobufTag.class,
                SchemaRegistry.withTag(SchemaRegistry.withAnnotation(ProtobufTag.class, new ProtobufTagImpl(1)), 2)));
    }
}
