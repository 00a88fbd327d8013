// Stand-in for Flutter's FlutterActivity (outside code: the Flutter engine's host activity). It
// makes a FlutterEngine when created, lets the subclass configure it, cleans it up when destroyed,
// and tracks its lifecycle state. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import unnamed.ActivityLifecycle;
import unnamed.LifecycleState;

public class FlutterActivity extends Activity {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        lifecycle.currentState = LifecycleState.CREATED;
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.currentState = LifecycleState.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.currentState = LifecycleState.RESUMED;
    }

    @Override
    protected void onPause() {
        lifecycle.currentState = LifecycleState.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.currentState = LifecycleState.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
        }
        lifecycle.currentState = LifecycleState.DESTROYED;
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Object getLifecycle() {
        return lifecycle;
    }
}
