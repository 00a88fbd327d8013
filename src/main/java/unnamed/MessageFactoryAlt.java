package unnamed;

public final class MessageFactoryAlt extends MessageBuilderBase {
    public MessageFactoryAlt(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
