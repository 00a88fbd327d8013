/*
 * Exposes a single shared default instance, created once when the class loads.
 */
package unnamed;

/** The config message a settings message holds; its own fields are not used here. */
public final class ConfigDetails {
    private static final ConfigDetails DEFAULT_INSTANCE = new ConfigDetails();

    public static ConfigDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
