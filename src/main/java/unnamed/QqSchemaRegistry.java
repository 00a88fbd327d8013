/*
 * At class load, wraps a ProtobufTagImpl of 1 in withAnnotation, applies tagAt with 2, wraps it
 * again and passes the result to SchemaRegistry.build. The shared encoder's accept always throws:
 * a NullPointerException for null, a ClassCastException otherwise.
 */
package unnamed;

public final class QqSchemaRegistry implements EventEncoder {
    public static final QqSchemaRegistry INSTANCE = new QqSchemaRegistry();

    static {
        Class<ProtobufTag> first = ProtobufTag.class;
        SchemaRegistry.build(SchemaRegistry.withAnnotation(ProtobufTag.class,
                SchemaRegistry.tagAt(SchemaRegistry.withAnnotation(first, new ProtobufTagImpl(1)), 2)));
    }

    @Override
    public final void accept(Object value, Object context) {
        if (value == null) {
            ObjectWriter encoderContext = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
