/*
 * Message class for a group of settings: a flag starting true, two strings starting empty, two
 * lists starting as the shared empty list, and a NativeTile. Its default instance is registered at
 * class load. Unlike the fixed-answer messages, it keeps an initialization state: case 0 of
 * dynamicMethod returns the stored byte, and the fallback case records a new one.
 */
package unnamed;

public final class ProtoSettingsMessage extends GeneratedMessageBase implements ProtoMessageOrBuilder {

    private static final ProtoSettingsMessage defaultInstance = new ProtoSettingsMessage();
    private int bitField0;
    private NativeTile enableText;
    // 2 until the initialization state has been recorded, then 0 or 1
    private byte memoizedIsInitialized;
    private boolean enabled;
    private String fieldOne;
    private String fieldTwo;
    private ProtoList nameList;
    private ProtoList ruleList;

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoSettingsMessage.class, defaultInstance);
    }

    public ProtoSettingsMessage() {
        // Must be set before any request reads it, because case 0 returns the field as is.
        this.memoizedIsInitialized = 2;
        this.ruleList = ProtoArrayList.EMPTY;
        this.nameList = ProtoArrayList.EMPTY;
        // The flag defaults to true, so a fresh message reads as enabled.
        this.enabled = true;
        this.fieldOne = "";
        this.fieldTwo = "";
    }

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase other) {
        // Requests count from 1. i=2 (case 1) has no case of its own and lands in default, like
        // any unknown number.
        switch(i - 1) {
            case 0: {
                return this.memoizedIsInitialized;
            }
            case 2: {
                return new RawMessageInfo(ProtoSettingsMessage.defaultInstance, "", new Object[]{"", "", "", "", "", "", ""});
            }
            case 3: {
                return new ProtoSettingsMessage();
            }
            case 4: {
                return new SettingsMessageBuilder(ProtoSettingsMessage.defaultInstance);
            }
            case 5: {
                return ProtoSettingsMessage.defaultInstance;
            }
            default: {
                // Stores 1 when other is non-null and 0 when it is null, then returns null. For
                // example, i=2 with a null other sets the state to 0, which later i=1 calls
                // report.
                this.memoizedIsInitialized = other == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }
}
