package unnamed;

/** A dispatcher that can also delay. */
public interface ParallelSource {
}
