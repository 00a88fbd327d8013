// Stand-in for Flutter's DartExecutor (outside code: the Flutter engine, a host not rebuilt here).
// An in-process message router: native handlers are kept by channel name; messages the native side
// sends go to whatever plays the Dart side (set by the host), and the host delivers Dart's
// messages to the native handlers with dispatchFromDart.
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private static volatile BinaryMessenger hostDartSide;

    /** The host's Dart side for every engine: it receives what native code sends. */
    public static void setDartSide(BinaryMessenger dartSide) {
        hostDartSide = dartSide;
    }

    /** Delivers a message from Dart to the native handler on this channel; with none, the reply is null. */
    public void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            if (reply != null) {
                reply.reply(null);
            }
            return;
        }
        handler.onMessage(message, reply == null ? ignored -> { } : reply);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessenger side = hostDartSide;
        if (side == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        side.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
