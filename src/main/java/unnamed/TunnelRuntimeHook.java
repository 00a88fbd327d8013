/*
 * A single Function1 class serving two lambdas, each made of a fixed kind and one captured value;
 * invoke casts the captured value and the argument to the types that kind needs and forwards them.
 */
package unnamed;

import java.io.File;

import android.view.MotionEvent;

import com.obvoro.client.tunnel.ObvoroProtectedActivity;
import com.obvoro.client.tunnel.config.GeoRuleSetFilesKt;
import com.obvoro.client.tunnel.config.ObvoroGeoRuleSets;

import kotlin.jvm.functions.Function1;

/**
 * The optimiser's merged one-argument lambdas that capture a value; kind picks the body: 3 checks
 * the geo rule-set files under the captured directory; 5 hands a touch the guard let through to the
 * protected activity's own dispatch.
 */
public final class TunnelRuntimeHook implements Function1<Object, Object> {
    private final int kind;
    private final Object captured;

    public TunnelRuntimeHook(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object invoke(Object argument) {
        // Any kind other than 3 or 5 throws on every invoke, not at construction. A captured value
        // or argument of the wrong type fails with ClassCastException at the cast.
        switch (kind) {
            case 3:
                // The captured value must be a File directory and the argument the rule sets to
                // check; ruleSetsReady's result is returned as is.
                return GeoRuleSetFilesKt.ruleSetsReady((File) captured, (ObvoroGeoRuleSets) argument);
            case 5:
                // The captured value must be the activity and the argument the MotionEvent; the
                // bridge's result is returned boxed as the lambda's value.
                return ObvoroProtectedActivity.dispatchTouchEventBridge((ObvoroProtectedActivity) captured, (MotionEvent) argument);
            default:
                throw new IllegalStateException("unknown lambda kind " + kind);
        }
    }
}
