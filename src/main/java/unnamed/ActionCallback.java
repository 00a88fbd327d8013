/*
 * A no-argument callback whose action is picked by a kind number and applied to a stored target.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.ObvoroVpnShortcutActivity;

/**
 * Merged fallback lambdas: kind 1 opens the app for a quick connect from a launcher shortcut.
 */
public final class ActionCallback implements Function0<Unit> {
    private final int kind;
    private final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Unit invoke() {
        if (kind == 1) {
            // target must be an ObvoroVpnShortcutActivity here, or the cast throws
            // ClassCastException; other kinds throw only when invoked.
            return ObvoroVpnShortcutActivity.launchQuickConnect((ObvoroVpnShortcutActivity) target);
        }
        throw new IllegalStateException("unknown action callback kind " + kind);
    }
}
