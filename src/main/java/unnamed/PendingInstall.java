/*
 * Bundles a downloaded file with its expected size, version, SHA-256 digest and
 * signing-certificate SHA-256, all fixed at construction; size is a boxed Long, so it may be null.
 */
package unnamed;

import java.io.File;

/** An install waiting for the permission to install packages. */
public final class PendingInstall {
    public final File file;
    public final Long size;
    public final String version;
    public final String sha256;
    public final String signingCertSha256;

    public PendingInstall(File file, Long size, String version, String sha256, String signingCertSha256) {
        this.file = file;
        this.size = size;
        this.version = version;
        this.sha256 = sha256;
        this.signingCertSha256 = signingCertSha256;
    }
}
