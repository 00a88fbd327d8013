/*
 * MessageBuilder subclass that adds nothing. ProtoStringPairMessage creates it over its default
 * instance.
 */
package unnamed;

public final class ProtoWrapperMessage extends MessageBuilder {
    public ProtoWrapperMessage(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
