/*
 * Builds a protobuf tag chain once, when the class loads, and holds one shared encoder instance.
 * The nested call runs inside out: a ProtobufTagImpl of 1, then withProperty and nextTag alternate
 * with 2, 3, 4 and 5, and the outer withProperty result goes to SchemaRegistry.build.
 */
package unnamed;

public final class FhSchemaRegistry implements EventEncoder {
    public static final FhSchemaRegistry INSTANCE = new FhSchemaRegistry();

    static {
        Class<ProtobufTag> first = ProtobufTag.class;
        Class<ProtobufTag> second = ProtobufTag.class;
        Class<ProtobufTag> third = ProtobufTag.class;
        Class<ProtobufTag> fourth = ProtobufTag.class;
        SchemaRegistry.build(SchemaRegistry.withProperty(ProtobufTag.class,
                SchemaRegistry.nextTag(SchemaRegistry.withProperty(fourth, SchemaRegistry.nextTag(
                        SchemaRegistry.withProperty(third, SchemaRegistry.nextTag(
                                SchemaRegistry.withProperty(second, SchemaRegistry.nextTag(
                                        SchemaRegistry.withProperty(first, new ProtobufTagImpl(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void accept(Object value, Object context) {
        // Every call throws: a null value reaches throw null, which raises a NullPointerException,
        // and any other value raises a ClassCastException.
        if (value == null) {
            ObjectWriter encoderContext = (ObjectWriter) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
