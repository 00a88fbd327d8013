/*
 * Flutter activity that sends each touch event through an obscured-touch guard and applies
 * window-level touch protection once it is created.
 */
package com.obvoro.client.tunnel;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import io.flutter.embedding.android.FlutterActivity;
import unnamed.TunnelRuntimeHook;

public class ObvoroProtectedActivity extends FlutterActivity {
    private final ObscuredTouchGuard touchGuard = new ObscuredTouchGuard();

    /**
     * Static entry to the normal dispatch path, because the superclass call is reachable only from
     * inside this class.
     */
    public static boolean dispatchTouchEventBridge(ObvoroProtectedActivity activity, MotionEvent ev) {
        return activity.superDispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The guard receives the event together with a hook built around this activity and decides
        // the result.
        return touchGuard.dispatch(ev, new TunnelRuntimeHook(5, this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidTouchProtection protection = AndroidTouchProtection.INSTANCE;
        Window window = getWindow();
        // Runs after super.onCreate, so the activity's window is already set up.
        protection.apply(window);
    }

    private boolean superDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
