/*
 * Holds loaders in an IndexedArray. FACTORY makes a fresh view model on each invoke.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/** The view model that keeps a loader manager's loaders. */
public final class LoaderViewModel {
    public static final Function0 FACTORY = LoaderViewModel::new;
    public final IndexedArray loaders = new IndexedArray();
}
