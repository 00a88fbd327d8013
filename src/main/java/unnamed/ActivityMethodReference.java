/*
 * A Kotlin function reference bound to a receiver, whose invoke picks its action by a kind number.
 */
package unnamed;

import com.obvoro.client.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Bound references to MainActivity methods; kind 0 is ::requestVpnPermission.
 */
public final class ActivityMethodReference extends FunctionReferenceImpl implements Function0 {
    private final int kind;

    public ActivityMethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Only kind 0 runs; it casts the bound receiver to MainActivity, so any other receiver
        // throws ClassCastException when invoked.
        if (kind != 0) {
            throw new IllegalStateException("unknown reference kind " + kind);
        }
        ((MainActivity) getBoundReceiver()).requestVpnPermission();
        return Unit.INSTANCE;
    }
}
