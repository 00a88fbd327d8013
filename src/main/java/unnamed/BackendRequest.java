/*
 * An immutable holder of the four untyped parts of one upload, all set at construction; readers
 * must cast each field to its real type.
 */
package unnamed;

/** One upload: where it goes (store), what is written (writer), the cookie and the API key. */
public final class BackendRequest {
    public final Object store;
    public final Object writer;
    public final Object cookie;
    public final Object apiKey;

    public BackendRequest(Object store, Object writer, Object cookie, Object apiKey) {
        this.store = store;
        this.writer = writer;
        this.cookie = cookie;
        this.apiKey = apiKey;
    }
}
