// Stand-in for libv2ray.Libv2ray (outside code: the Xray core's gomobile binding, an engine that is
// not rebuilt here). It keeps the core environment and the registered socket protector, and makes
// CoreController stand-ins. It has no awgSmartCoreCapability, so the app sees a core without the
// AWG smart core.
package libv2ray;

public abstract class Libv2ray {
    private static volatile String assetDir;
    private static volatile String xudpBaseKey;
    private static volatile SocketProtection protection;

    public static void initCoreEnv(String envPath, String key) {
        if (envPath == null || envPath.isEmpty()) {
            throw new IllegalArgumentException("core env path is empty");
        }
        assetDir = envPath;
        xudpBaseKey = key;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static SocketProtection registerSocketProtector(SocketProtector protector) {
        SocketProtection registration = new SocketProtection(protector);
        protection = registration;
        return registration;
    }

    static synchronized void unregister(SocketProtection registration) {
        if (protection == registration) {
            protection = null;
        }
    }

    static SocketProtection protection() {
        return protection;
    }

    static String assetDir() {
        return assetDir;
    }
}
