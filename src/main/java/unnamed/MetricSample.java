/*
 * A message type holding flags, a nested payload and a double ratio. Its dynamicMethod answers
 * request 1 with a constant 1, request 3 with message info over three entries, requests 4 and 5
 * with a new instance or a builder, request 6 with the shared default, and anything else with
 * null.
 */
package unnamed;

public final class MetricSample extends GeneratedMessageBase {
	private static final MetricSample DEFAULT_INSTANCE;
	private int flags;
	private MessageField payload;
	private double ratio;

	static {
		MetricSample defaultInstance = new MetricSample();
		DEFAULT_INSTANCE = defaultInstance;
		GeneratedMessageBase.registerDefaultInstance(MetricSample.class, (GeneratedMessageBase)defaultInstance);
	}

	@Override
	public final Object dynamicMethod(int methodToInvoke, GeneratedMessageBase arg) {
		switch(methodToInvoke - 1) {
		case 0:
			return (byte)1;
		case 2:
			Object[] objects = new Object[]{"", "", ""};
			return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
		case 3:
			return new MetricSample();
		case 4:
			return new MetricSampleBuilder(DEFAULT_INSTANCE);
		case 5:
			return DEFAULT_INSTANCE;
		default:
			return null;
		}
	}

}
