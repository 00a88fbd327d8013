/*
 * Parses an upload reply into one wait time, read with Android's JsonReader.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

import android.util.JsonReader;

/** The upload response: how long to wait before the next request. */
public final class UploadResponse {
    public final long nextRequestMillis;

    private UploadResponse(long nextRequestMillis) {
        this.nextRequestMillis = nextRequestMillis;
    }

    /** Reads {"nextRequestWaitMillis": N}; a missing value is 0. */
    public static UploadResponse parse(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        long next = 0L;
        json.beginObject();
        while (json.hasNext()) {
            // Only this key is read. Any other member is skipped whole, nested or not, and if the
            // key repeats, the last value wins.
            if (json.nextName().equals("nextRequestWaitMillis")) {
                next = json.nextLong();
            } else {
                json.skipValue();
            }
        }
        // endObject throws unless the top-level object closes properly; the reader passed in is
        // left open.
        json.endObject();
        return new UploadResponse(next);
    }
}
