package unnamed;

/** Gives the file a data store keeps its data in. */
public interface NetworkEventTask {
}
