/*
 * A checked IOException that keeps the status code. Its message is "HTTP" followed by the code,
 * for example "HTTP 503".
 */
package unnamed;

import java.io.IOException;

/**
 * A response status that the caller may retry (5xx, 408, 425, 429).
 */
public final class HttpStatusException extends IOException {
    public final int code;

    public HttpStatusException(int code) {
        super("HTTP " + code);
        this.code = code;
    }
}
