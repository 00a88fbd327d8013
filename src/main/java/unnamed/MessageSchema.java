package unnamed;

public interface MessageSchema {

    void clearMessage(Object message);

    void mergeMessages(Object target, Object source);

    int getSerializedSize(MessageValue message);

    Object newInstance();

    void writeTo(Object message, MessageWriter writer);

    boolean equalsMessages(MessageValue first, MessageValue second);

    boolean isInitialized(Object message);

    void mergeFrom(Object message, byte[] data, int offset, int limit, ExtensionRegistry registry) throws ParseException;

    int computeHashCode(MessageHolder holder);
}
