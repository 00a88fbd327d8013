/*
 * Returns one shared model per key from the store's map, calling the factory only when the key has
 * no model yet.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;

/** Gives the store's view model under a key, making it with the factory the first time. */
public final class ModelProvider {
    public final ModelStore store;
    public final Function0 factory;
    public final EmptyExtras extras;

    public ModelProvider(ModelStore store, Function0 factory, EmptyExtras extras) {
        this.store = store;
        this.factory = factory;
        this.extras = extras;
    }

    public Object get(KClass type, String key) {
        // computeIfAbsent runs the factory only for a missing key, so a second get("k") returns
        // the first object; type plays no part in the lookup, and a null from the factory stores
        // nothing, so the next call runs it again.
        return store.models.computeIfAbsent(key, unused -> factory.invoke());
    }
}
