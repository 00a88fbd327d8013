/*
 * When the class loads, builds a field description from a protobuf tag annotation numbered 1,
 * steps the tag to 2 and then 3, and attaches the annotation after each step. INSTANCE is the
 * shared encoder.
 */
package unnamed;

public final class TagAnnotationMessageRegistrar implements ObjectEncoder {

    public static final TagAnnotationMessageRegistrar INSTANCE = new TagAnnotationMessageRegistrar();

    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ObjectWriter writer = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        SchemaRegistry.buildField(SchemaRegistry.addAnnotation(ProtobufTag.class,
                SchemaRegistry.nextTag(SchemaRegistry.addAnnotation(ProtobufTag.class,
                        SchemaRegistry.nextTag(SchemaRegistry.addAnnotation(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)));
    }
}
