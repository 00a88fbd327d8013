/*
 * Message type holding a nested config, three strings and four list fields, with getters for the
 * config, name, description and lists. dynamicMethod serves the message runtime by operation
 * number and, unlike the simpler messages here, caches whether the message is initialized instead
 * of always answering 1.
 */
package unnamed;

public final class ConfigSettingsMessage extends GeneratedMessageBase implements ProtoMessageOrBuilder {
    private static final ConfigSettingsMessage DEFAULT_INSTANCE;
    private int bitField;
    private ConfigDetails config;
    /**
     * Initialization cache read by operation 1 and written by unlisted operations. It starts at 2
     * from the constructor and becomes 0 or 1 once written.
     */
    private byte memoizedIsInitialized;
    private String name;
    private String description;
    private ProtoList firstList;
    private ProtoList secondList;
    private ProtoList thirdList;
    private ProtoList fourthList;
    private String label;

    static {
        (DEFAULT_INSTANCE = new ConfigSettingsMessage()).registerDefaultInstance(ConfigSettingsMessage.class, ConfigSettingsMessage.DEFAULT_INSTANCE);
    }

    public ConfigSettingsMessage() {
        this.memoizedIsInitialized = 2;
        this.name = "";
        this.description = "";
        // All four list fields start as the same shared empty list.
        final ProtoArrayList empty = ProtoArrayList.EMPTY;
        this.firstList = empty;
        this.secondList = empty;
        this.thirdList = empty;
        this.fourthList = empty;
        this.label = "";
    }

    public static ConfigSettingsMessage getDefaultInstance() {
        return ConfigSettingsMessage.DEFAULT_INSTANCE;
    }

    // Dispatches on the requested operation; any unlisted operation records the initialization state.
    @Override
    public final Object dynamicMethod(final int n, final GeneratedMessageBase message) {
        // Example: n = 1 returns the cached byte, which is 2 on a fresh message. n = 3 returns
        // schema info whose object array places the three entry classes among the field entries.
        switch (n - 1) {
            case 0: {
                return this.memoizedIsInitialized;
            }
            case 2: {
                return new RawMessageInfo(ConfigSettingsMessage.DEFAULT_INSTANCE, "", new Object[] { "", "", "", "", "", SettingEntry.class, "", SettingValue.class, "", "", SettingRule.class, "" });
            }
            case 3: {
                return new ConfigSettingsMessage();
            }
            case 4: {
                return new ConfigSettingsBuilder(ConfigSettingsMessage.DEFAULT_INSTANCE);
            }
            case 5: {
                return ConfigSettingsMessage.DEFAULT_INSTANCE;
            }
            default: {
                // Called with n = 2 and a null message, the cache becomes 0; with a non-null
                // message it becomes 1. Null is returned either way.
                this.memoizedIsInitialized = message == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }

    public final ConfigDetails getConfig() {
        final ConfigDetails config = this.config;
        // An unset config reads as ConfigDetails' default instance rather than null.
        if (config == null) {
            return ConfigDetails.getDefaultInstance();
        }
        return config;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getName() {
        return this.name;
    }

    public final ProtoList getFirstList() {
        return this.firstList;
    }

    public final ProtoList getSecondList() {
        return this.secondList;
    }

    public final ProtoList getThirdList() {
        return this.thirdList;
    }

    public final ProtoList getFourthList() {
        return this.fourthList;
    }
}
