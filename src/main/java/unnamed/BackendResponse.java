/*
 * The immutable result of one upload: a status code, an optional redirect URL, the wait in
 * milliseconds before the next request, and the cookie to send back.
 */
package unnamed;

import java.net.URL;

/** An upload's status, redirect, next-request delay and cookie. */
public final class BackendResponse {
    public final int status;
    public final URL redirect;
    public final long nextRequestMillis;
    public final String cookie;

    public BackendResponse(int status, URL redirect, long nextRequestMillis, String cookie) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestMillis = nextRequestMillis;
        this.cookie = cookie;
    }
}
