/*
 * A message type whose only state is a byte flag, answering numbered requests in dynamicMethod:
 * read the flag, describe the message, create an instance or builder, or return the shared default
 * instance.
 */
package unnamed;

public final class ByteFlagMessage extends GeneratedMessageBase {
	private static final ByteFlagMessage DEFAULT_INSTANCE;
	private byte flag;

	static {
		ByteFlagMessage defaultInstance = new ByteFlagMessage();
		DEFAULT_INSTANCE = defaultInstance;
		GeneratedMessageBase.registerDefaultInstance(ByteFlagMessage.class, (GeneratedMessageBase)defaultInstance);
	}

	public ByteFlagMessage() {
		// Starts at 2, a value the default branch never writes, so it stays distinct from the 0 or
		// 1 stored there.
		this.flag = (byte)2;
	}

	@Override
	public final Object dynamicMethod(int methodToInvoke, GeneratedMessageBase arg) {
		switch(methodToInvoke - 1) {
		case 0:
			return this.flag;
		case 2:
			ByteFlagMessage defaultInstance = DEFAULT_INSTANCE;
			return new RawMessageInfo(defaultInstance, "", (Object[])null);
		case 3:
			return new ByteFlagMessage();
		case 4:
			return new ByteMessageBuilder(DEFAULT_INSTANCE);
		case 5:
			return DEFAULT_INSTANCE;
		default:
			// Request 2 and any unlisted number land here, storing 1 when an argument is given and
			// 0 when it is null.
			this.flag = arg == null ? (byte)0 : (byte)1;
			return null;
		}
	}

}
