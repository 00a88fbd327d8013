package unnamed;

/**
 * Builder that hands the given default message instance to MessageBuilder unchanged.
 */
public final class MessageFactoryAlt extends MessageBuilder {
    public MessageFactoryAlt(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
