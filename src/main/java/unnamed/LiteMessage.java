/*
 * Message type whose four list fields start as the shared empty ProtoList; its default instance is
 * registered with GeneratedMessageBase when the class loads. dynamicMethod answers by code, using
 * method minus one: 0 gives byte 1, 2 a RawMessageInfo pairing the lists with their entry classes,
 * 3 a new instance, 4 a LiteMessageBuilder on the default, 5 the default itself, and anything else
 * null. For example, method 5 gives index 4 and so a builder.
 */
package unnamed;

public final class LiteMessage extends GeneratedMessageBase {
    private static final LiteMessage DEFAULT_INSTANCE;
    
    private ProtoList firstList;
    
    private ProtoList secondList;
    
    private ProtoList thirdList;
    
    private ProtoList fourthList;

    static {
        LiteMessage instance = new LiteMessage();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageBase.registerDefaultInstance(LiteMessage.class, instance);
    }

    public LiteMessage() {
        ProtoList empty = ProtoConstants.EMPTY_LIST;
        this.firstList = empty;
        this.secondList = empty;
        this.thirdList = empty;
        this.fourthList = empty;
    }

    @Override // unnamed.GeneratedMessageBase
    public final Object dynamicMethod(int method, GeneratedMessageBase message) {
        int index = method - 1;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        return index != 5 ? null : DEFAULT_INSTANCE;
                    }
                    return new LiteMessageBuilder(DEFAULT_INSTANCE);
                }
                return new LiteMessage();
            }
            return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", FirstListEntry.class, "", SecondListEntry.class, "", ThirdListEntry.class, "", FourthListEntry.class});
        }
        return (byte) 1;
    }
}
