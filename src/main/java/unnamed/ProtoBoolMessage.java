/*
 * Message class holding one boolean and its presence bits, registered as the default instance when
 * the class loads. dynamicMethod answers numbered requests with the initialization byte, layout
 * info, a fresh instance, a builder or the default instance.
 */
package unnamed;

public final class ProtoBoolMessage extends GeneratedMessageBase {

    private static final ProtoBoolMessage defaultInstance = new ProtoBoolMessage();
    private int bitField0;
    private boolean enabled;

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoBoolMessage.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase other) {
        // Request numbers start at 1, so i - 1 maps them onto cases 0 to 5. Request 2 (case 1) and
        // any unknown number fall to default and return null.
        switch(i - 1) {
            case 0: {
                return (byte)1;
            }
            case 2: {
                return new RawMessageInfo(ProtoBoolMessage.defaultInstance, "", new Object[]{"", ""});
            }
            case 3: {
                return new ProtoBoolMessage();
            }
            case 4: {
                return new ProtoMessageBuilder(ProtoBoolMessage.defaultInstance);
            }
            case 5: {
                return ProtoBoolMessage.defaultInstance;
            }
            default: {
                return null;
            }
        }
    }
}
