/*
 * Compares a digest string with an expected one, ignoring letter case. A null digest never
 * matches, even when the expected value is null too.
 */
package unnamed;

/** Hex digests compare without regard to case. */
public final class DigestMatcher {
    private DigestMatcher() {
    }

    public static boolean matches(String digest, String expected) {
        return digest != null && digest.equalsIgnoreCase(expected);
    }
}
