package unnamed;

public final class ClassRegistrar implements ObjectEncoder {
  public static final ClassRegistrar INSTANCE;

  static {
    INSTANCE = new ClassRegistrar();
    // Runs once at class load, after INSTANCE is set.
    SchemaRegistry.register(SchemaRegistry.descriptor(ProtobufTag.class, new ProtobufTagImpl(1)));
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
