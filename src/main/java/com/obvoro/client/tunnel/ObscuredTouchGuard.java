/*
 * Filters a stream of touch events so that any gesture reported while the window is covered by
 * another window never reaches the real handler. Each event from ACTION_DOWN onward must go
 * through dispatch in order, with the same next function. Two flags track whether the current
 * gesture has been blocked and whether part of it was already handed on. When a gesture that
 * started clean turns obscured, next first receives a synthetic ACTION_CANCEL, and the rest of the
 * gesture is swallowed until the next ACTION_DOWN.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function1;

import android.os.Build;
import android.view.MotionEvent;

public final class ObscuredTouchGuard {
    private boolean blockedGesture;
    private boolean deliveredGesture;

    /**
     * Returns true for a swallowed event, otherwise whatever next returns for it. Example: a clean
     * DOWN is passed on; an obscured MOVE then sends a cancel and returns true; the later UP also
     * returns true.
     */
    public final boolean dispatch(MotionEvent event, Function1 next) {
        // A new gesture clears both flags.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.blockedGesture = false;
            this.deliveredGesture = false;
        }
        // Window-obscured flag, plus the partially-obscured flag from API 29 on.
        int obscuredFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
                : MotionEvent.FLAG_WINDOW_IS_OBSCURED;
        if ((event.getFlags() & obscuredFlags) != 0) {
            this.blockedGesture = true;
            if (this.deliveredGesture) {
                // Cancel the part of the gesture that was already delivered.
                long downTime = event.getDownTime();
                long eventTime = event.getEventTime();
                // Pointers, times and state are copied from the current event.
                int pointerCount = event.getPointerCount();
                MotionEvent.PointerProperties[] pointerPropertiesArr = new MotionEvent.PointerProperties[pointerCount];
                for (int i = 0; i < pointerCount; i++) {
                    MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
                    event.getPointerProperties(i, pointerProperties);
                    pointerPropertiesArr[i] = pointerProperties;
                }
                MotionEvent.PointerCoords[] pointerCoordsArr = new MotionEvent.PointerCoords[pointerCount];
                for (int i = 0; i < pointerCount; i++) {
                    MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, pointerCoords);
                    pointerCoordsArr[i] = pointerCoords;
                }
                // The last argument sets the cancel event's flags to 0, so the cancel carries no
                // obscured flag of its own.
                MotionEvent cancelEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_CANCEL, pointerCount, pointerPropertiesArr, pointerCoordsArr, event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), 0);
                try {
                    next.invoke(cancelEvent);
                    cancelEvent.recycle();
                    // Cleared only after next accepts the cancel, so a later obscured event in the
                    // same gesture does not send a second cancel.
                    this.deliveredGesture = false;
                } catch (Throwable th) {
                    cancelEvent.recycle();
                    throw th;
                }
            }
        }
        if (this.blockedGesture) {
            return true;
        }
        // After ACTION_UP or ACTION_CANCEL, nothing is left open to cancel.
        this.deliveredGesture = event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
        return (Boolean) next.invoke(event);
    }
}
