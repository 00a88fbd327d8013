// Stand-in for Flutter's FlutterEngine (outside code: the Flutter engine, a host not rebuilt here):
// it only holds the one message router.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
