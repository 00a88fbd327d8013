/*
 * An immutable value key for staging requests: two keys are equal only when all four fields match,
 * so it can safely key hash maps and sets.
 */
package unnamed;

import java.util.Objects;

/** What a stage request asks for: version, digest, signing certificate and version code. */
public final class StagingKey {
    public final String version;
    public final String sha256;
    public final String signingCertSha256;
    public final Long versionCode;

    public StagingKey(String version, String sha256, String signingCertSha256, Long versionCode) {
        this.version = version;
        this.sha256 = sha256;
        this.signingCertSha256 = signingCertSha256;
        this.versionCode = versionCode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StagingKey)) {
            return false;
        }
        StagingKey key = (StagingKey) other;
        // Objects.equals treats two nulls as equal, so two keys that both lack a version code
        // still match, but a null never matches a present value. Long values are compared by
        // value, not by identity.
        return Objects.equals(version, key.version) && Objects.equals(sha256, key.sha256)
                && Objects.equals(signingCertSha256, key.signingCertSha256) && Objects.equals(versionCode, key.versionCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys always get equal hashes.
        return Objects.hash(version, sha256, signingCertSha256, versionCode);
    }
}
