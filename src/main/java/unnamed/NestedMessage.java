/*
 * Message type with a flags word and one nested value. dynamicMethod returns schema info, a new
 * instance, a NestedMessageBuilder or the default instance registered at class load, and answers
 * operation 1 with 1.
 */
package unnamed;

public final class NestedMessage extends GeneratedMessageBase {
    private static final NestedMessage DEFAULT_INSTANCE;

    static {
        (DEFAULT_INSTANCE = new NestedMessage()).registerDefaultInstance(NestedMessage.class, NestedMessage.DEFAULT_INSTANCE);
    }

    private int flags;
    private NestedValue nested;

    @Override
    public final Object dynamicMethod(final int n, final GeneratedMessageBase generatedMessageBase) {
        // n = 5 reaches case 4 and the builder; n = 0, 2 or 7 reach default and return null.
        switch (n - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return new RawMessageInfo(NestedMessage.DEFAULT_INSTANCE, "", new Object[] { "", "" });
            }
            case 3: {
                return new NestedMessage();
            }
            case 4: {
                return new NestedMessageBuilder(NestedMessage.DEFAULT_INSTANCE);
            }
            case 5: {
                return NestedMessage.DEFAULT_INSTANCE;
            }
            default: {
                return null;
            }
        }
    }
}
