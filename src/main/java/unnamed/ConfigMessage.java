/*
 * Message type with six list fields, all starting as the shared empty list. dynamicMethod answers
 * the message runtime's numbered requests with schema info, a fresh instance, a builder, or the
 * single default instance registered at class load.
 */
package unnamed;

public final class ConfigMessage extends GeneratedMessageBase {
    private static final ConfigMessage DEFAULT_INSTANCE;

    static {
        (DEFAULT_INSTANCE = new ConfigMessage()).registerDefaultInstance(ConfigMessage.class, ConfigMessage.DEFAULT_INSTANCE);
    }

    private ProtoList firstSetting;
    private ProtoList secondSetting;
    private ProtoList thirdSetting;
    private ProtoList fourthSetting;
    private ProtoList fifthSetting;
    private ProtoList sixthSetting;

    public ConfigMessage() {
        // Every list field points at one shared empty list, so a new message allocates no lists of
        // its own.
        ProtoArrayList empty = ProtoArrayList.EMPTY;
        this.firstSetting = empty;
        this.secondSetting = empty;
        this.thirdSetting = empty;
        this.fourthSetting = empty;
        this.fifthSetting = empty;
        this.sixthSetting = empty;
    }

    // Dispatches on the requested operation: initialization state, schema, new instance, builder or default instance.
    @Override
    public final Object dynamicMethod(final int n, final GeneratedMessageBase generatedMessageBase) {
        // Operation numbers are one-based: n = 3 lands on case 2 and returns schema info, while n
        // = 2 or any number outside 1 and 3 to 6 falls to default and yields null; n = 1 always
        // reports initialized.
        switch (n - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return new RawMessageInfo(ConfigMessage.DEFAULT_INSTANCE, "", new Object[] { "", "", "", "", "", "" });
            }
            case 3: {
                return new ConfigMessage();
            }
            case 4: {
                return new ConfigMessageBuilder(ConfigMessage.DEFAULT_INSTANCE);
            }
            case 5: {
                return ConfigMessage.DEFAULT_INSTANCE;
            }
            default: {
                return null;
            }
        }
    }
}
