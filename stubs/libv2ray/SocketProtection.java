// Stand-in for libv2ray's SocketProtection (outside code: the Xray core's gomobile binding): the
// handle of one registered protector. It fails once a protect call is refused.
package libv2ray;

public final class SocketProtection {
    private final SocketProtector protector;
    private volatile boolean failed;
    private volatile boolean closed;

    SocketProtection(SocketProtector protector) {
        this.protector = protector;
    }

    /** Asks the app to protect a socket the core opened; a refusal marks the registration failed. */
    boolean protect(int fd) {
        if (closed) {
            return false;
        }
        boolean ok = protector.protect(fd);
        if (!ok) {
            failed = true;
        }
        return ok;
    }

    public boolean failed() {
        return failed;
    }

    public void close() {
        closed = true;
        Libv2ray.unregister(this);
    }
}
