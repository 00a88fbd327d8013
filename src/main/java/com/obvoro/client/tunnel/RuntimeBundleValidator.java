/*
 * Parses a runtime bundle's JSON metadata and classifies it as valid, invalid with a reason, or
 * expired at a given time. Checks run in a fixed order and the first failing one decides the
 * result.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeBundleValidator {
    private static final String EXPECTED_SCHEMA = "obvoro.runtime.v1";
    public static final RuntimeBundleValidator INSTANCE = new RuntimeBundleValidator();

    private RuntimeBundleValidator() {}

    public final RuntimeBundleValidationResult validate(String raw, long nowMs) {
        RuntimeBundleMetadata runtimeBundleMetadataFromJson = RuntimeBundleMetadata.Companion.fromJson(raw);
        // A bundle with a private profile id is accepted at once, skipping the schema, protocol,
        // server and expiry checks, so even an expired one is Valid.
        if (runtimeBundleMetadataFromJson.getPrivateProfileId() != null) {
            return new RuntimeBundleValidationResult.Valid(runtimeBundleMetadataFromJson);
        }
        if (runtimeBundleMetadataFromJson.getSchema() == null) {
            return new RuntimeBundleValidationResult.Invalid("Runtime bundle schema is required");
        }
        // The schema must match exactly; any other value is reported with that value appended to
        // the message.
        if (!Intrinsics.areEqual(runtimeBundleMetadataFromJson.getSchema(), EXPECTED_SCHEMA)) {
            return new RuntimeBundleValidationResult.Invalid(
                    Intrinsics.stringPlus(
                            "Unsupported runtime bundle schema ",
                            runtimeBundleMetadataFromJson.getSchema()));
        }
        if (runtimeBundleMetadataFromJson.getProtocol() == null) {
            return new RuntimeBundleValidationResult.Invalid("Runtime bundle protocol is required");
        }
        if (runtimeBundleMetadataFromJson.getServerId() == null) {
            return new RuntimeBundleValidationResult.Invalid("Runtime bundle server.server_id is required");
        }
        if (runtimeBundleMetadataFromJson.getExpiresAtMs() == null) {
            return new RuntimeBundleValidationResult.Invalid("Runtime bundle expires_at is required");
        }
        // Expired is kept apart from Invalid and still carries the parsed metadata, so a caller
        // can tell a stale bundle from a malformed one.
        if (runtimeBundleMetadataFromJson.isExpired(nowMs)) {
            return new RuntimeBundleValidationResult.Expired(runtimeBundleMetadataFromJson);
        }
        return new RuntimeBundleValidationResult.Valid(runtimeBundleMetadataFromJson);
    }
}
