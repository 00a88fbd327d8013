/*
 * A method-channel result whose success, error and notImplemented all discard what they get, so a
 * call can be answered with no one listening.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

/** A result nobody waits for. */
public final class NoopCallback implements MethodChannel.Result {
    @Override
    public void success(Object result) {
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
    }

    @Override
    public void notImplemented() {
    }
}
