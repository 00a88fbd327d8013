/*
 * Keeps the platform plugin's state for one activity; changing a field shows nothing until a
 * method pushes it to the window.
 */
package unnamed;

import android.app.Activity;

/** Flutter's platform plugin state for its activity: system UI flags, theme, back handling. */
public class PlatformController {
    public final Activity activity;
    public HostFragment delegate;
    public boolean edgeToEdgeEnabled;
    public int systemUiFlags;
    public SystemChromeStyle currentTheme;

    public PlatformController(Activity activity) {
        this.activity = activity;
    }

    public void updateSystemUiOverlays() {
        // Pushes the stored systemUiFlags to the decor view, so setting the field alone has no
        // visible effect until this runs.
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    public void applyTheme(SystemChromeStyle style) {
        // Only records the style; nothing here applies it to the window.
        currentTheme = style;
    }
}
