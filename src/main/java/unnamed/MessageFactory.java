package unnamed;

public final class MessageFactory extends MessageBuilderBase {
    public MessageFactory(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
