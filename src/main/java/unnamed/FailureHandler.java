package unnamed;

import kotlin.jvm.functions.Function1;

import com.obvoro.client.tunnel.ObvoroAppIntents;

/**
 * Merged one-argument lambdas: kind 0 formats a byte as two hex digits.
 */
public final class FailureHandler implements Function1<Object, Object> {
    private final int kind;

    public FailureHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        if (kind == 0) {
            return ObvoroAppIntents.hexByte((Byte) value);
        }
        throw new IllegalStateException("unknown handler kind " + kind);
    }
}
