/*
 * Wraps a protect callback as a libv2ray SocketProtector and registers it. It returns a
 * registration that reports failure and closes through the library's SocketProtection handle.
 */
package com.obvoro.client.tunnel.engine;

import libv2ray.Libv2ray;
import libv2ray.SocketProtection;
import libv2ray.SocketProtector;

public final class Libv2rayProtectedSocketBinding implements AndroidXrayProtectedSocketBinding {
    @Override
    public AndroidXrayProtectedSocketRegistration registerProtectCallback(final AndroidXrayProtectedSocketCallback callback) {
        final SocketProtection protection = Libv2ray.registerSocketProtector(new SocketProtector() {
            @Override
            public boolean protect(int fd) {
                return callback.protect(fd);
            }
        });
        return new AndroidXrayProtectedSocketRegistration() {
            // Set only by close; isRegistered reads this flag rather than asking the library.
            private boolean closed;

            @Override
            public boolean isRegistered() {
                return !this.closed;
            }

            @Override
            public boolean getHasFailed() {
                return protection.failed();
            }

            @Override
            public void close() {
                // The library handle is closed before the flag is set, so if that close throws,
                // isRegistered keeps returning true.
                protection.close();
                this.closed = true;
            }
        };
    }
}
