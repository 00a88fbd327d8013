/*
 * Reads values one at a time from a JSON string through org.json's JSONTokener. Call peek before
 * nextValue to tell the end of input apart from malformed text.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONTokener;

/** Reads JSON values from text. */
public final class JsonTokenReader {
    private final String text;
    private final JSONTokener tokener;

    public JsonTokenReader(String text) {
        this.text = text;
        this.tokener = new JSONTokener(text);
    }

    /** Fails with EOFException when only whitespace is left. */
    public void peek() throws IOException {
        // The trim check catches empty or blank text, and more() catches input that is already
        // consumed.
        if (text.trim().isEmpty() || !tokener.more()) {
            throw new EOFException("End of input");
        }
    }

    public Object nextValue() throws IOException {
        try {
            return tokener.nextValue();
        } catch (JSONException e) {
            throw new MalformedJsonFailure(e.getMessage());
        }
    }
}
