/*
 * Message class with presence bits and a single payload object. Its layout info lists the
 * PayloadMessage and AlternatePayloadMessage classes, builders come from ObjectMessageBuilder, and
 * the default instance is registered at class load.
 */
package unnamed;

public final class ProtoObjectMessage extends GeneratedMessageBase {

    private static final ProtoObjectMessage defaultInstance = new ProtoObjectMessage();
    private int bitField0 = 0;
    private Object payload;

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase other) {
        // Requests count from 1. Case 0 returns the fixed initialization byte 1, and case 1 and
        // unknown numbers return null.
        switch(i - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                return new RawMessageInfo(ProtoObjectMessage.defaultInstance, "", new Object[]{"", "", PayloadMessage.class, AlternatePayloadMessage.class});
            }
            case 3: {
                return new ProtoObjectMessage();
            }
            case 4: {
                return new ObjectMessageBuilder(ProtoObjectMessage.defaultInstance);
            }
            case 5: {
                return ProtoObjectMessage.defaultInstance;
            }
            default: {
                return null;
            }
        }
    }

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoObjectMessage.class, defaultInstance);
    }
}
