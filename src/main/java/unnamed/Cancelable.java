package unnamed;

import io.flutter.plugin.common.MethodChannel;

/** Handles method calls on a method channel. */
public interface Cancelable extends MethodChannel.MethodCallHandler {
}
