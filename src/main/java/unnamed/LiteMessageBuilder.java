/*
 * A builder subclass that only hands its default instance to MessageBuilder.
 */
package unnamed;

/** The builder of LiteMessage. */
public final class LiteMessageBuilder extends MessageBuilder {
    public LiteMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
