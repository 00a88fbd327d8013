/*
 * Wraps the updater's MethodChannel. publish calls the Dart method with the map and registers no
 * reply callback.
 */
package unnamed;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * The updater's way to Dart: each new state map goes out on the updater channel as onUpdateState.
 */
public final class UpdateHost {
    private final MethodChannel channel;

    public UpdateHost(MethodChannel channel) {
        this.channel = channel;
    }

    public void publish(Map state) {
        channel.invokeMethod("onUpdateState", state);
    }
}
