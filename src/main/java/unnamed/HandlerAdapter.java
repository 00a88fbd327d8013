/*
 * A MethodCallHandler that answers every call with notImplemented, whatever the method name or
 * arguments, so the Dart side receives a missing-implementation reply.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The engine's keyboard-channel handler; no keyboard state is kept here. */
public final class HandlerAdapter implements MethodChannel.MethodCallHandler {
    private final Object owner;

    public HandlerAdapter(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
