package unnamed;

import kotlin.Unit;

import com.obvoro.client.MainActivity;

public final class ActivityInvokeAdapter extends BoundFunctionReference implements NoArgFunction {
    public final int kind;

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) super.receiver;
                MainActivityCompanion companion = MainActivity.Companion;
                activity.updateWireGuardVpnButton();
                return Unit.INSTANCE;
            }
            case 1: {
                ((ActionTarget)super.receiver).trigger();
                return Unit.INSTANCE;
            }
            default: {
                ((ActionTarget)super.receiver).trigger();
                return Unit.INSTANCE;
            }
        }
    }

    public ActivityInvokeAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }
}
