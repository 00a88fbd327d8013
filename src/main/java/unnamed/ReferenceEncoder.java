package unnamed;

public final class ReferenceEncoder implements ObjectEncoder {
	public static final ReferenceEncoder INSTANCE;
	
	static {
		INSTANCE = new ReferenceEncoder();
		SchemaRegistry.register(MessageDescriptors.of(ConfigMessage2.class, new ReferenceFactory(1)));
	}
	
	@Override
	public final void encode(Object reference, Object writer) {
		if (reference == null) {
			ObjectWriter objectWriter = (ObjectWriter)writer;
			throw null;
		}
		throw new ClassCastException();
	}
}
