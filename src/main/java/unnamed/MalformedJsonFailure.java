/*
 * An IOException that carries the parser's message, so readers need only declare IOException.
 */
package unnamed;

import java.io.IOException;

/** Malformed JSON text. */
public final class MalformedJsonFailure extends IOException {
    public MalformedJsonFailure(String message) {
        super(message);
    }
}
