/*
 * Registers one nested ProtobufTag mapping with SchemaRegistry when the class is initialized, and
 * exposes a shared INSTANCE as an EventEncoder whose accept never returns normally.
 */
package unnamed;

public final class SecondaryClassMapRegistrar implements EventEncoder {
    public static final SecondaryClassMapRegistrar INSTANCE = new SecondaryClassMapRegistrar();

    static {
        // Built inside out: ProtobufTagImpl(1) is mapped first, then withOrder wraps each mapping
        // with 2 through 6, so the outermost withOrder argument is 6.
        SchemaRegistry.register(SchemaRegistry.mapping(ProtobufTag.class, SchemaRegistry.withOrder(SchemaRegistry.mapping(ProtobufTag.class, SchemaRegistry.withOrder(SchemaRegistry.mapping(ProtobufTag.class, SchemaRegistry.withOrder(SchemaRegistry.mapping(ProtobufTag.class, SchemaRegistry.withOrder(SchemaRegistry.mapping(ProtobufTag.class, SchemaRegistry.withOrder(SchemaRegistry.mapping(ProtobufTag.class, new ProtobufTagImpl(1)), 2)), 3)), 4)), 5)), 6)));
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
