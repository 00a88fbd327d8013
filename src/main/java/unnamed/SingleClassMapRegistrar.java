/*
 * Registers a four-level ProtobufTag description with SchemaRegistry on class initialization;
 * accept never returns normally.
 */
package unnamed;

public final class SingleClassMapRegistrar implements EventEncoder {
    public static final SingleClassMapRegistrar INSTANCE = new SingleClassMapRegistrar();

    static {
        // Inside out: ProtobufTagImpl(1) is described first, then each withTag wraps it with 2, 3
        // and finally 4.
        SchemaRegistry.register(SchemaRegistry.describe(ProtobufTag.class, SchemaRegistry.withTag(SchemaRegistry.describe(ProtobufTag.class, SchemaRegistry.withTag(SchemaRegistry.describe(ProtobufTag.class, SchemaRegistry.withTag(SchemaRegistry.describe(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)), 4)));
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Never completes normally: a null value fails after the context cast, anything else is rejected.
        if (obj == null) {
            ObjectWriter context = (ObjectWriter) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
