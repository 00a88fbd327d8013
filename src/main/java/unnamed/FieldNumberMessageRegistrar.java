/*
 * When the class loads, builds a field description annotated with a protobuf tag numbered 1, and
 * exposes one shared encoder through INSTANCE.
 */
package unnamed;

public final class FieldNumberMessageRegistrar implements ObjectEncoder {

    public static final FieldNumberMessageRegistrar INSTANCE = new FieldNumberMessageRegistrar();

    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ObjectWriter writer = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        SchemaRegistry.buildField(SchemaRegistry.annotate(ProtobufTag.class, new ProtobufTagImpl(1)));
    }
}
