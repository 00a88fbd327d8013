/*
 * Builds activity-bound objects on demand, chosen by kind. Kind 0 reports whether the activity is
 * at least resumed, kind 1 builds a tunnel bridge that requests VPN permission through the
 * activity, and any other kind builds a Wi-Fi identity permission controller.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.MainActivity;
import com.obvoro.client.tunnel.AndroidWifiIdentityPermissionController;
import com.obvoro.client.tunnel.TunnelBridge;

public final class MainActivityProvider implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityProvider(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            default: {
                final MainActivity.Companion companion = MainActivity.Companion;
                final MainActivity activity = this.activity;
                // The controller gets a kind-0 provider for the same activity, so each call to
                // that provider reads the lifecycle state at that moment.
                return new AndroidWifiIdentityPermissionController(activity, new MainActivityProvider(activity, 0), new ActivityInvokeAdapter(activity, 0));
            }
            case 1: {
                final MainActivity.Companion companion = MainActivity.Companion;
                final MainActivity activity2 = this.activity;
                return new TunnelBridge(activity2, new ActivityMethodReference(0, activity2, MainActivity.class, "requestVpnPermission", "requestVpnPermission()V", 0, 0));
            }
            case 0: {
                final MainActivity.Companion companion = MainActivity.Companion;
                final Lifecycle lifecycle = this.activity.getLifecycle();
                // Lifecycle states are ordered, and RESUMED is the highest, so the result is true
                // only when resumed; STARTED or earlier gives false.
                final boolean b = lifecycle.getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0;
                return b;
            }
        }
    }
}
