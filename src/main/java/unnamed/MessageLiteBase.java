package unnamed;

/** Protobuf-lite's abstract message, as the fragments use it. */
public abstract class MessageLiteBase {
}
