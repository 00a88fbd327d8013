/*
 * Wraps calls on an activity or action target as Kotlin function objects. The no-argument invoke
 * switches on kind: kind 0 refreshes the activity's WireGuard VPN button, and any other kind calls
 * trigger on the bound receiver. The one-argument invoke passes a String array to the activity's
 * Wi-Fi identity permission request. The receiver bound at construction must be of the type that
 * each path casts it to, or the cast throws ClassCastException.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.Unit;

import com.obvoro.client.MainActivity;

public final class ActivityInvokeAdapter extends FunctionReferenceImpl implements Function0, Function1 {
    /**
     * Selects the no-argument behavior: 0 refreshes the activity button, and every other value, 1
     * included, calls trigger.
     */
    public final int kind;

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) getBoundReceiver();
                MainActivity.Companion companion = MainActivity.Companion;
                activity.updateWireGuardVpnButton();
                return Unit.INSTANCE;
            }
            case 1: {
                ((ActionTarget)getBoundReceiver()).trigger();
                return Unit.INSTANCE;
            }
            default: {
                ((ActionTarget)getBoundReceiver()).trigger();
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * The Wi-Fi identity permission launcher (kind 0 with one argument): asks the activity for the
     * permissions it is given.
     */
    public ActivityInvokeAdapter(MainActivity activity, int kind) {
        // Arity 1 marks this reference as taking one argument. The name and JVM signature identify
        // the activity method that invoke(Object) calls.
        this(1, activity, MainActivity.class, "requestWifiIdentityPermissions", "requestWifiIdentityPermissions([Ljava/lang/String;)V", 0, kind);
    }

    @Override
    public final Object invoke(Object permissions) {
        ((MainActivity) getBoundReceiver()).requestWifiIdentityPermissions((String[]) permissions);
        return Unit.INSTANCE;
    }

    /**
     * Hands the reference metadata to FunctionReferenceImpl and keeps kind for the switch in
     * invoke().
     */
    public ActivityInvokeAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }
}
