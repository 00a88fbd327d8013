/*
 * A builder subclass that only hands the default instance to MessageBuilder.
 */
package unnamed;

/** The builder of ProtoFloatMessage. */
public final class FloatMessageBuilder extends MessageBuilder {
    public FloatMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
