/*
 * A message type with a flags word and two long bounds, registered with its shared default
 * instance when the class loads. Its dynamicMethod maps requests 1 to 6 to a constant 1, null,
 * message info over three entries, a new instance, a builder, or the default instance.
 */
package unnamed;

public final class LongStatsMessage extends GeneratedMessageBase {
	/**
	 * Initialized before the static block runs, so the registration below sees a non-null
	 * instance.
	 */
	private static final LongStatsMessage DEFAULT_INSTANCE = new LongStatsMessage();
	private int flags;
	private long lowerBound;
	private long upperBound;

	static {
		GeneratedMessageBase.registerDefaultInstance(LongStatsMessage.class, DEFAULT_INSTANCE);
	}

	@Override
	public final Object dynamicMethod(int methodToInvoke, GeneratedMessageBase arg1) {
		switch(methodToInvoke - 1) {
		case 0:
			return (byte)1;
		case 1:
		default:
			return null;
		case 2:
			Object[] objects = new Object[]{"", "", ""};
			return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
		case 3:
			return new LongStatsMessage();
		case 4:
			return new ProtoWrapperMessage(DEFAULT_INSTANCE);
		case 5:
			return DEFAULT_INSTANCE;
		}
	}
}
