/*
 * Message class with two string fields, both starting empty, plus presence bits. dynamicMethod
 * answers numbered requests and returns a ProtoWrapperMessage as the builder over the default
 * instance registered at class load.
 */
package unnamed;

public final class ProtoStringPairMessage extends GeneratedMessageBase {

    private static final ProtoStringPairMessage defaultInstance = new ProtoStringPairMessage();
    private int bitField0;
    private String firstText;
    private String secondText;

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase other) {
        // With i counted from 1: i=1 returns byte 1, i=3 layout info with three entries, i=4 a
        // fresh instance, i=5 the builder and i=6 the default instance. Other values return null.
        switch(i - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                return new RawMessageInfo(ProtoStringPairMessage.defaultInstance, "", new Object[]{"", "", ""});
            }
            case 3: {
                return new ProtoStringPairMessage();
            }
            case 4: {
                return new ProtoWrapperMessage(ProtoStringPairMessage.defaultInstance);
            }
            case 5: {
                return ProtoStringPairMessage.defaultInstance;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Both texts start as empty strings, so a new instance holds "" rather than null.
     */
    public ProtoStringPairMessage() {
        this.firstText = "";
        this.secondText = "";
    }

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoStringPairMessage.class, defaultInstance);
    }
}
