package unnamed;

/** Owns the engine's channels. */
public interface ChannelOwner {
}
