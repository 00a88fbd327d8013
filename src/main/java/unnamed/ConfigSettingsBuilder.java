/*
 * Hands ConfigSettingsMessage's default instance to MessageBuilder and adds nothing of its own.
 */
package unnamed;

/** The builder of ConfigSettingsMessage. */
public final class ConfigSettingsBuilder extends MessageBuilder {
    public ConfigSettingsBuilder(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
