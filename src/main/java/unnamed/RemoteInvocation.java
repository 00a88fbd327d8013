/*
 * Takes the remote client and the completion to finish, both as Object, in that order.
 */
package unnamed;

/** A call made on a remote client, completing the given task source. */
public interface RemoteInvocation {
    void accept(Object client, Object completion);
}
