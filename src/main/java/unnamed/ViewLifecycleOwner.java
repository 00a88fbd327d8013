package unnamed;

/** The owner of a fragment view's lifecycle. */
public interface ViewLifecycleOwner {
}
