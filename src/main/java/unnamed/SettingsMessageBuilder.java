/*
 * A builder that passes its default instance up to MessageBuilder and adds nothing of its own.
 */
package unnamed;

/** The builder of ProtoSettingsMessage. */
public final class SettingsMessageBuilder extends MessageBuilder {
    public SettingsMessageBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
