package unnamed;

/** A flow of stored values. */
public interface DataFlow {
}
