/*
 * A Function1 over regex MatchResult values whose kind, fixed at construction, picks one of three
 * redaction helpers. Each helper returns the replacement text for one match, as a Regex replace
 * callback needs. Kinds other than 19 to 21 throw when invoked.
 */
package unnamed;

import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi_gKt;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

/**
 * Merged redaction lambdas: 19 rewrites a secret JSON field, 20 a secret assignment, 21 a secret
 * query value, as the Pigeon error redaction does.
 */
public final class MatchReplacer implements Function1<Object, Object> {
    private final int kind;

    public MatchReplacer(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object match) {
        switch (kind) {
            case 19:
                // The argument must be a MatchResult; anything else fails with a
                // ClassCastException before a helper runs.
                return AndroidInitialAttemptApi_gKt.redactJsonValue((MatchResult) match);
            case 20:
                return AndroidInitialAttemptApi_gKt.redactAssignedValue((MatchResult) match);
            case 21:
                return AndroidInitialAttemptApi_gKt.appendRedactedMarker((MatchResult) match);
            default:
                throw new IllegalStateException("unknown replacer kind " + kind);
        }
    }
}
