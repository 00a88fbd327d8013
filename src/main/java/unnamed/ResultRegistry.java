/*
 * Tracks launched activity-result requests: request codes by key, and keys in launch order until
 * answered.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity-result registry: request codes by key, and the keys launched and not yet answered.
 */
public abstract class ResultRegistry {
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final Map<String, Integer> keyToRequestCode = new HashMap<>();

    /**
     * Subclasses start the request with the code already found for its key.
     */
    public abstract void onLaunch(int requestCode, ResultContract contract, Object input);
}
