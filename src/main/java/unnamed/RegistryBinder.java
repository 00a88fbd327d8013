package unnamed;

public final class RegistryBinder implements ObjectEncoder {
  public static final RegistryBinder INSTANCE;

  static {
    INSTANCE = new RegistryBinder();
    // Runs once at class load; the registered descriptor wraps an inner one for the same class,
    // tagged 2.
    SchemaRegistry.register(
        SchemaRegistry.forClass(
            ProtobufTag.class,
            SchemaRegistry.withTag(
                SchemaRegistry.forClass(
                    ProtobufTag.class, new ProtobufTagImpl(1)),2)));
  }

  // Always throws: a non-null value gives a ClassCastException; for null the output is cast and a NullPointerException follows.
  @Override
  public final void encode(Object value, Object output) {
    if(value == null) {
      // A non-ObjectWriter output fails here with a ClassCastException instead.
      ObjectWriter writer = (ObjectWriter)output;
      throw null;
    } else {
      throw new ClassCastException();
    }
  }
}
