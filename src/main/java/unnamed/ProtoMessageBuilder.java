/*
 * A builder shared by two message types; its constructor only passes the default message to
 * MessageBuilder.
 */
package unnamed;

/** The builder of ProtoBoolMessage and ProtoMultiFieldMessage. */
public final class ProtoMessageBuilder extends MessageBuilder {
    public ProtoMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
