package unnamed;

/**
 * Builder for a message type, seeded with that type's default instance through MessageBuilder.
 */
public final class MessageFactory extends MessageBuilder {
    public MessageFactory(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
