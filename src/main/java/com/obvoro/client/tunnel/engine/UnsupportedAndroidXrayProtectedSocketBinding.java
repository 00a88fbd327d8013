/*
 * Binding that refuses every registration by throwing UnsupportedOperationException with the
 * reason given at construction.
 */
package com.obvoro.client.tunnel.engine;

public final class UnsupportedAndroidXrayProtectedSocketBinding implements AndroidXrayProtectedSocketBinding {
    /**
     * Becomes the exception message; null gives an exception without a message.
     */
    private final String reason;

    public UnsupportedAndroidXrayProtectedSocketBinding(String reason) {
        this.reason = reason;
    }

    @Override
    public AndroidXrayProtectedSocketRegistration registerProtectCallback(AndroidXrayProtectedSocketCallback callback) {
        throw new UnsupportedOperationException(this.reason);
    }
}
