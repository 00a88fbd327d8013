// Stand-in for Flutter's FlutterActivity (outside code: the Flutter engine's host activity). It
// makes a FlutterEngine when created, lets the subclass configure it, cleans it up when destroyed,
// and tracks its lifecycle state. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private final HostLifecycle lifecycle = new HostLifecycle();
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a new engine per activity; Flutter can also use a cached or host-provided engine.
        flutterEngine = new FlutterEngine();
        lifecycle.currentState = Lifecycle.State.CREATED;
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.currentState = Lifecycle.State.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.currentState = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        lifecycle.currentState = Lifecycle.State.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.currentState = Lifecycle.State.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
        }
        lifecycle.currentState = Lifecycle.State.DESTROYED;
        super.onDestroy();
    }

    /**
     * Empty here; Flutter's default registers the generated plugins on the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The activity's lifecycle as this host tracks it: the current state only, no observers. */
    private static final class HostLifecycle extends Lifecycle {
        volatile Lifecycle.State currentState = Lifecycle.State.INITIALIZED;

        @Override
        public Lifecycle.State getCurrentState() {
            return currentState;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            // Flutter's lifecycle registry accepts observers; this one refuses them.
            throw new UnsupportedOperationException("this host has no lifecycle observers");
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            throw new UnsupportedOperationException("this host has no lifecycle observers");
        }
    }
}
