/*
 * Message type carrying a flags word and two doubles, all starting at zero because no constructor
 * sets them. dynamicMethod returns schema info, a new instance, a MessageFactory builder or the
 * default instance by operation number, and reports itself initialized for operation 1.
 */
package unnamed;

public final class CoordinatesMessage extends GeneratedMessageBase {
    private static final CoordinatesMessage DEFAULT_INSTANCE;

    static {
        (DEFAULT_INSTANCE = new CoordinatesMessage()).registerDefaultInstance(CoordinatesMessage.class, CoordinatesMessage.DEFAULT_INSTANCE);
    }

    private int flags;
    private double latitude;
    private double longitude;

    @Override
    public final Object dynamicMethod(final int n, final GeneratedMessageBase generatedMessageBase) {
        // n = 5 reaches case 4 and builds a MessageFactory seeded with the default instance.
        switch (n - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return new RawMessageInfo(CoordinatesMessage.DEFAULT_INSTANCE, "", new Object[] { "", "", "" });
            }
            case 3: {
                return new CoordinatesMessage();
            }
            case 4: {
                return new MessageFactory(CoordinatesMessage.DEFAULT_INSTANCE);
            }
            case 5: {
                return CoordinatesMessage.DEFAULT_INSTANCE;
            }
            default: {
                return null;
            }
        }
    }
}
