package unnamed;

/** Protobuf-lite's field reader. */
public interface InputReader {
}
