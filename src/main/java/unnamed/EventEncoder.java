package unnamed;

import java.io.IOException;

/** Encodes one event into an {@link EncoderContext}. */
public interface EventEncoder {
    void accept(Object value, Object context) throws IOException;
}
