package unnamed;

/** Protobuf-lite's extension registry. */
public final class ExtensionLookup {
}
