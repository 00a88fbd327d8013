package unnamed;

/** The messaging plugin that owns a pending method result. */
public final class MessagingPlugin {
}
