/*
 * An immutable record tying a digest string to the path, byte length and modification time of the
 * file it was computed from.
 */
package unnamed;

/** The last file digested: path, size and modification time, and its SHA-256. */
public final class CachedApk {
    public final String path;
    public final long length;
    public final long lastModified;
    public final String digest;

    public CachedApk(String path, long length, long lastModified, String digest) {
        this.path = path;
        this.length = length;
        this.lastModified = lastModified;
        this.digest = digest;
    }
}
