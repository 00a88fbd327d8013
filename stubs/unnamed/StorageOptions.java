// Part of the flutter_secure_storage stand-in: the options a store opens with.
package unnamed;

import java.util.Map;

public final class StorageOptions {
    public final Map<String, Object> values;

    public StorageOptions(Map<String, Object> values) {
        this.values = values;
    }
}
