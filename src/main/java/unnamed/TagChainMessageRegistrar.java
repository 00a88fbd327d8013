/*
 * When the class loads, builds one field description from a protobuf tag annotation numbered 1.
 * withTag is applied with 2, 3, 4 and 5, and the annotation is attached again after each step.
 * INSTANCE is the shared encoder.
 */
package unnamed;

public final class TagChainMessageRegistrar implements ObjectEncoder {

    public static final TagChainMessageRegistrar INSTANCE = new TagChainMessageRegistrar();

    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ObjectWriter writer = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        // Read the nesting from the innermost call outward: tag 1 is applied first and 5 last.
        SchemaRegistry.buildField(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, new ProtobufTagImpl(1)),
                2)), 3)), 4)), 5)));
    }
}
