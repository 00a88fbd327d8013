/*
 * Answers channel replies by kind; it holds a callback and a reply value whose types depend on
 * that kind.
 */
package unnamed;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.jvm.functions.Function1;

import com.obvoro.client.tunnel.QuickConnectFlutterApi;

/**
 * Merged channel-reply lambdas: kind 4 hands Dart's reply to the quick-connect notice on to the
 * caller's callback.
 */
public final class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final Object callback;
    public final Object reply;
    private final int kind;

    public ReplyHandler(Object callback, Object reply, int kind) {
        this.callback = callback;
        this.reply = reply;
        this.kind = kind;
    }

    /** The storage plugin's failure answer: the error's class name and message. */
    public void error(Exception error) {
        ((io.flutter.plugin.common.MethodChannel.Result) reply).error(error.getClass().getSimpleName(), error.getMessage(), null);
    }

    @Override
    public void reply(Object message) {
        // Only kind 4 has a branch: callback is cast to Function1 and reply to String, so a wrong
        // type throws ClassCastException here.
        if (kind == 4) {
            QuickConnectFlutterApi.handleQuickConnectReply((Function1) callback, (String) reply, message);
            return;
        }
        // Any other kind throws, so a handler made with an unknown kind fails on its first reply.
        throw new IllegalStateException("unknown reply kind " + kind);
    }
}
