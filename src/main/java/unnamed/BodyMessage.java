package unnamed;

/** A generated message that another message holds as a field or lists in its schema; its own fields are not used here. */
public final class BodyMessage {
}
