/*
 * A Function1 whose body is picked by a kind fixed at construction. The bodies cover byte-to-hex
 * formatting, redaction of regex matches through helpers, a constant false and naming a rule-set
 * file. An unknown kind throws IllegalStateException when invoked, not when constructed.
 */
package unnamed;

import com.obvoro.client.tunnel.config.AwgConfigMapperKt;
import com.obvoro.client.tunnel.config.GeoRuleSetFilesKt;
import com.obvoro.client.tunnel.config.ObvoroGeoRuleSetFile;
import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi_gKt;

import kotlin.text.MatchResult;

import kotlin.jvm.functions.Function1;

/**
 * The optimiser's merged one-argument lambdas; kind picks the body: 1 and 2 format a digest byte
 * (file and signer SHA-256) as two lowercase hex digits; 3, 4 and 5 redact a JSON
 * value, an assigned value and a query value in Pigeon error text; 16 formats an AWG key byte,
 * 18 is the geo rule-set check used without a geo asset directory (never ready), 23 names a geo
 * rule-set file, 24 formats a SHA-256 byte.
 */
public final class HexByteFormatter implements Function1<Object, Object> {
    private final int kind;

    public HexByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object argument) {
        // Each case casts its argument. The wrong type for a kind fails with a ClassCastException
        // at call time.
        switch (kind) {
            case 1:
            case 2:
                // %02x prints a Byte's unsigned eight-bit value as two lowercase digits. For
                // example, (byte) -1 gives ff and 10 gives 0a.
                return String.format("%02x", (Byte) argument);
            case 3:
                return AndroidInitialAttemptApi_gKt.redactJsonValue((MatchResult) argument);
            case 4:
                return AndroidInitialAttemptApi_gKt.redactAssignedValue((MatchResult) argument);
            case 5:
                return AndroidInitialAttemptApi_gKt.appendRedactedMarker((MatchResult) argument);
            case 16:
                return AwgConfigMapperKt.keyByteToHex((Byte) argument);
            case 18:
                // Returns false whatever the argument, so the check never reports ready.
                return Boolean.FALSE;
            case 23:
                return GeoRuleSetFilesKt.ruleSetFileName((ObvoroGeoRuleSetFile) argument);
            case 24:
                return GeoRuleSetFilesKt.sha256ByteToHex((Byte) argument);
            default:
                throw new IllegalStateException("unknown lambda kind " + kind);
        }
    }
}
