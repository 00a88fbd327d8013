/*
 * Its constructor only passes the default message to MessageBuilder, nothing more.
 */
package unnamed;

/** The builder of ProtoObjectMessage. */
public final class ObjectMessageBuilder extends MessageBuilder {
    public ObjectMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
