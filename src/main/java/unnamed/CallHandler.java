/*
 * A Flutter method-call handler built with a kind number and a target, which answers every call
 * with notImplemented, so the Dart side gets a not-implemented result for any method.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Merged engine-channel handlers (platform views, sensitive content, mouse cursor); none is implemented here. */
public final class CallHandler implements MethodChannel.MethodCallHandler {
    private final int kind;
    private final Object target;

    public CallHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
