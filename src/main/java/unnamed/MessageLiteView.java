package unnamed;

/** What a generated message and its builder share. */
public interface MessageLiteView {
}
