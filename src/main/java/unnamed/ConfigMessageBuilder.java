/*
 * Hands ConfigMessage's default instance to MessageBuilder and adds nothing of its own.
 */
package unnamed;

/** The builder of ConfigMessage. */
public final class ConfigMessageBuilder extends MessageBuilder {
    public ConfigMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
