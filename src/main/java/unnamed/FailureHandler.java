/*
 * A Function1 whose body is picked by a kind number fixed at construction. Kind 0 turns a Byte
 * into hex text, and kinds 24 to 26 pass a regex MatchResult to one of three redaction helpers and
 * return the result. Any other kind leaves the switch and reaches the throw below it.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.obvoro.client.tunnel.ObvoroAppIntents;
import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionApi_gKt;

import kotlin.text.MatchResult;

/**
 * Merged one-argument lambdas: kind 0 formats a byte as two hex digits; 24, 25 and 26 redact a
 * JSON value, an assigned value and a query value in Pigeon error text.
 */
public final class FailureHandler implements Function1<Object, Object> {
    private final int kind;

    public FailureHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        // Each case casts its argument. Passing the wrong type for a kind fails with a
        // ClassCastException when invoked, not when constructed.
        switch (kind) {
            case 0:
                return ObvoroAppIntents.hexByte((Byte) value);
            case 24:
                return WifiIdentityPermissionApi_gKt.redactJsonValue((MatchResult) value);
            case 25:
                return WifiIdentityPermissionApi_gKt.redactAssignedValue((MatchResult) value);
            case 26:
                return WifiIdentityPermissionApi_gKt.appendRedactedMarker((MatchResult) value);
            default:
                break;
        }
        throw new IllegalStateException("unknown handler kind " + kind);
    }
}
