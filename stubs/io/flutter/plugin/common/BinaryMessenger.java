// Stand-in for Flutter's BinaryMessenger (outside code: the Flutter engine, not rebuilt here). The
// channel side of the engine: messages go to the handler registered for a channel name.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    interface TaskQueue {
    }

    final class TaskQueueOptions {
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    default TaskQueue makeBackgroundTaskQueue() {
        return makeBackgroundTaskQueue(new TaskQueueOptions());
    }

    default TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        // Returns a plain marker queue; Flutter's default throws UnsupportedOperationException.
        return new TaskQueue() {
        };
    }

    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    void send(String channel, ByteBuffer message, BinaryReply callback);

    default void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
