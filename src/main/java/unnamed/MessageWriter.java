package unnamed;

/** Protobuf-lite's field writer. */
public interface MessageWriter {
}
