/*
 * Hands ByteFlagMessage's default instance to MessageBuilder and adds nothing of its own.
 */
package unnamed;

/** The builder of ByteFlagMessage. */
public final class ByteMessageBuilder extends MessageBuilder {
    public ByteMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
