/*
 * onMessage is a default that forwards straight to dispatch, so an implementer writes dispatch
 * alone and the channel still calls onMessage.
 */
package unnamed;

import io.flutter.plugin.common.BasicMessageChannel;

/** A channel message handler that answers through the reply. */
public interface ResponseSink extends BasicMessageChannel.MessageHandler<Object> {
    void dispatch(Object message, BasicMessageChannel.Reply callback);

    @Override
    default void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        dispatch(message, reply);
    }
}
