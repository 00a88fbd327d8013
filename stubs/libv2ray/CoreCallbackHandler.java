// Stand-in for libv2ray's CoreCallbackHandler (outside code: the Xray core's gomobile binding).
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String message);

    long shutdown();

    long startup();
}
