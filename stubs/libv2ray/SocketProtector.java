// Stand-in for libv2ray's SocketProtector (outside code: the Xray core's gomobile binding).
package libv2ray;

public interface SocketProtector {
    boolean protect(int fd);
}
