/*
 * Message class holding one repeated field, which starts as the shared empty list. Its layout info
 * references TypeRefEntry. The default instance is registered at class load, and dynamicMethod
 * answers numbered requests with TypeRefMessageBuilder as the builder.
 */
package unnamed;

public final class ProtoMessageWithTypeRef extends GeneratedMessageBase {

    private static final ProtoMessageWithTypeRef defaultInstance = new ProtoMessageWithTypeRef();

    /**
     * Every new instance starts with the same shared EMPTY_LIST object, not a list of its own.
     */
    private ProtoList listField = ProtoConstants.EMPTY_LIST;

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoMessageWithTypeRef.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, GeneratedMessageBase other) {
        // Requests count from 1. Request 2 (case 1) and unknown numbers reach default and return
        // null.
        switch (methodToInvoke - 1) {
            case 0: {
                return (Byte) (byte) 1;
            }
            case 2: {
                // TypeRefEntry.class travels in the layout objects next to the field's entry,
                // tying the repeated field to that type.
                Object[] objects = new Object[]{"", TypeRefEntry.class};
                return new RawMessageInfo(
                    ProtoMessageWithTypeRef.defaultInstance,
                    "",
                    objects);
            }
            case 3: {
                return new ProtoMessageWithTypeRef();
            }
            case 4: {
                return new TypeRefMessageBuilder(ProtoMessageWithTypeRef.defaultInstance);
            }
            case 5: {
                return ProtoMessageWithTypeRef.defaultInstance;
            }
            default: {
                return null;
            }
        }
    }
}
