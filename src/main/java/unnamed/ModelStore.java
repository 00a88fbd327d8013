/*
 * One HashMap from key to model, filled and read by ModelProvider.get.
 */
package unnamed;

import java.util.HashMap;

/** Keeps a component's view models by key. */
public final class ModelStore {
    public final HashMap<String, Object> models = new HashMap<>();
}
