package unnamed;

/**
 * A SHA-512 digest per thread; get() fails where the platform has none.
 */
public final class DigestPool {
    public static final ThreadLocal<Object> threadLocal = ThreadLocal.withInitial(Digest::new);

    private DigestPool() {
    }
}
