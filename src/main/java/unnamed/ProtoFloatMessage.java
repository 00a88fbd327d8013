/*
 * Message class with a float field, an object field and presence bits. Its default instance is
 * registered at class load. dynamicMethod answers numbered requests and supplies
 * FloatMessageBuilder as its builder.
 */
package unnamed;

public final class ProtoFloatMessage extends GeneratedMessageBase {

    private static final ProtoFloatMessage defaultInstance = new ProtoFloatMessage();
    private int bitField0 = 0;
    private float floatValue;
    private Object objectValue;

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase other) {
        // With i counted from 1: i=1 returns the fixed byte 1; i=3 returns layout info with three
        // entries; i=4 a fresh instance; i=5 a builder over the default; i=6 the default itself.
        // i=2 and any other value return null.
        switch(i - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                return new RawMessageInfo(ProtoFloatMessage.defaultInstance, "", new Object[]{"", "", ""});
            }
            case 3: {
                return new ProtoFloatMessage();
            }
            case 4: {
                return new FloatMessageBuilder(ProtoFloatMessage.defaultInstance);
            }
            case 5: {
                return ProtoFloatMessage.defaultInstance;
            }
            default: {
                return null;
            }
        }
    }

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoFloatMessage.class, defaultInstance);
    }
}
