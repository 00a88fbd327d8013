package unnamed;

/**
 * The static block builds field descriptors tagged 1 through 5. Each nextTag call gives the next
 * number.
 */
public final class FhSchemaRegistry implements EventEncoder {
    public static final FhSchemaRegistry INSTANCE = new FhSchemaRegistry();

    static {
        Class<FieldTag> first = FieldTag.class;
        Class<FieldTag> second = FieldTag.class;
        Class<FieldTag> third = FieldTag.class;
        Class<FieldTag> fourth = FieldTag.class;
        DescriptorSupport.build(DescriptorBuilder.withProperty(FieldTag.class,
                DescriptorSupport.nextTag(DescriptorBuilder.withProperty(fourth, DescriptorSupport.nextTag(
                        DescriptorBuilder.withProperty(third, DescriptorSupport.nextTag(
                                DescriptorBuilder.withProperty(second, DescriptorSupport.nextTag(
                                        DescriptorBuilder.withProperty(first, new FieldTagImpl(1)), 2)), 3)), 4)), 5)));
    }

    /**
     * Never returns normally. A null value throws NullPointerException, and any other value throws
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
