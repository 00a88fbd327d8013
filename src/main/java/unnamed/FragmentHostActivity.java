package unnamed;

/** The activity that hosts a fragment. */
public interface FragmentHostActivity extends BackDispatcherOwner {
}
