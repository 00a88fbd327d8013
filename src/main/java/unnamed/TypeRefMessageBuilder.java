/*
 * A builder that passes its default instance up to MessageBuilder and adds no behavior.
 */
package unnamed;

/** The builder of ProtoMessageWithTypeRef. */
public final class TypeRefMessageBuilder extends MessageBuilder {
    public TypeRefMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
