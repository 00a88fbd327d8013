// Stand-in for libv2ray's ProcessFinder (outside code: the Xray core's gomobile binding).
package libv2ray;

public interface ProcessFinder {
    long findProcessByConnection(String network, String localAddress, long localPort, String remoteAddress, long remotePort);
}
