package unnamed;

public final class QqSchemaRegistry implements EventEncoder {
    public static final QqSchemaRegistry INSTANCE = new QqSchemaRegistry();

    static {
        Class<EntryTag> first = EntryTag.class;
        // Builds the descriptor with tag 1 and then tag 2.
        DescriptorSupport.build(DescriptorSupport.withAnnotation(EntryTag.class,
                DescriptorSupport.tagAt(DescriptorSupport.withAnnotation(first, new EntryTagImpl(1)), 2)));
    }

    /**
     * Never returns normally. Null throws NullPointerException and any other value throws
     * ClassCastException.
     */
    @Override
    public final void encode(Object value, Object context) {
        if (value == null) {
            EncoderContext encoderContext = (EncoderContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
