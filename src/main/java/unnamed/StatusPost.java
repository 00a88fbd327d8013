/*
 * A Runnable carrying one state map. If the caller is a MethodChannel result, running it answers
 * that call with the map; otherwise it hands the map to the controller's host to publish.
 */
package unnamed;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/** On the main thread: answers a call with a state map, or (kind 1) pushes the state to Dart. */
public final class StatusPost implements Runnable {
    private final UpdateController controller;
    private final Object caller;
    private final Map state;

    public StatusPost(UpdateController controller, Object caller, Map state) {
        this.controller = controller;
        this.caller = caller;
        this.state = state;
    }

    @Override
    public void run() {
        if (caller instanceof MethodChannel.Result) {
            ((MethodChannel.Result) caller).success(state);
            // Returning here keeps an answered call from also being published.
            return;
        }
        controller.host.publish(state);
    }
}
