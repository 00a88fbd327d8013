/*
 * When the class loads, builds one field description by starting from a protobuf tag annotation
 * numbered 1 and stepping the tag through 2 to 12 with withTag, attaching the annotation after
 * each step. INSTANCE is the single shared encoder.
 */
package unnamed;

public final class TagDeepMessageRegistrar implements ObjectEncoder {

    public static final TagDeepMessageRegistrar INSTANCE = new TagDeepMessageRegistrar();

    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ObjectWriter writer = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        // The innermost call runs first. Tag 1 is attached, then withTag steps through 2 to 12, so
        // there are eleven withTag calls and twelve withAnnotation calls, all finished before
        // buildField receives the result.
        SchemaRegistry.buildField(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, SchemaRegistry.withTag(
                SchemaRegistry.withAnnotation(ProtobufTag.class, new ProtobufTagImpl(1)),
                2)), 3)), 4)), 5)), 6)), 7)), 8)), 9)), 10)), 11)), 12)));
    }
}
