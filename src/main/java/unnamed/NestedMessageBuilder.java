/*
 * Its constructor only passes the default message to MessageBuilder.
 */
package unnamed;

/** The builder of NestedMessage. */
public final class NestedMessageBuilder extends MessageBuilder {
    public NestedMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
