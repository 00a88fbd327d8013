package unnamed;

/** The layout of one message class. */
public class MessageLayout {
}
