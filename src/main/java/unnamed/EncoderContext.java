package unnamed;

/** The context an {@link EventEncoder} writes to. */
public interface EncoderContext {
}
