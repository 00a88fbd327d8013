/*
 * requestModules writes the list's string form to the debug log and does nothing more; FEATURES is
 * a shared zero-length array.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/** Requests optional modules; here no module service exists, so a request is only logged. */
public final class ModuleInstaller {
    public static final ApiFeature[] FEATURES = new ApiFeature[0];

    private ModuleInstaller() {
    }

    public static void requestModules(Context context, List<?> modules) {
        android.util.Log.d("ModuleInstaller", "requested " + modules);
    }
}
