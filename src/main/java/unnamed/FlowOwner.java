package unnamed;

/** The collector that owns a flow. */
public interface FlowOwner {
}
