package unnamed;

/** A component's loader manager. */
public abstract class LoaderManagerBase {
}
