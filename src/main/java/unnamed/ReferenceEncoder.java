/*
 * A singleton encoder whose class initialization registers a ProtobufTag with tag 1. Its encode
 * throws for every input: NullPointerException through throw null for a null reference, and
 * ClassCastException otherwise.
 */
package unnamed;

public final class ReferenceEncoder implements ObjectEncoder {
	public static final ReferenceEncoder INSTANCE;
	
	static {
		INSTANCE = new ReferenceEncoder();
		SchemaRegistry.register(SchemaRegistry.of(ProtobufTag.class, new ProtobufTagImpl(1)));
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
