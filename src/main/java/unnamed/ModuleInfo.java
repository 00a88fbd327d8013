/*
 * isThickClient always returns false, so every caller is told the library is the thin client.
 */
package unnamed;

/** How the scanner library was delivered; the thin client is downloaded on demand. */
public final class ModuleInfo {
    private ModuleInfo() {
    }

    public static boolean isThickClient() {
        return false;
    }
}
