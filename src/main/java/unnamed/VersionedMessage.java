/*
 * Message class in the generated-message style: a shared default instance is registered when the
 * class loads, and dynamicMethod answers numbered requests with that instance, a fresh message, a
 * builder or schema info.
 */
package unnamed;

public final class VersionedMessage extends GeneratedMessageBase {
    private static final VersionedMessage DEFAULT_INSTANCE = new VersionedMessage();
    private int height;
    private String label = "";
    private ByteSequence extras = ByteSequence.EMPTY;
    private int width;
    private float scale;

    static {
        registerDefaultInstance(VersionedMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase generatedMessageBase) {
        // Cases are offset by one: i=1 returns byte 1, i=3 schema info, i=4 a new message, i=5 a
        // builder and i=6 the default instance; i=2 and any other value return null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", "", ""};
                VersionedMessage defaultInstance = DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultInstance, "",
                        objArr);
            case 3:
                return new VersionedMessage();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
