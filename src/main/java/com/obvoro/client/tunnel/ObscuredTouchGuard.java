package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function1;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Swallows touch gestures that arrive while the window is covered by another window, and cancels
 * any part of a gesture already delivered.
 */
public final class ObscuredTouchGuard {
    private boolean blockedGesture;
    private boolean deliveredGesture;

    public final boolean dispatch(MotionEvent event, Function1 next) {
        // 0 is ACTION_DOWN: a new gesture clears both flags.
        if (event.getActionMasked() == 0) {
            this.blockedGesture = false;
            this.deliveredGesture = false;
        }
        // Window-obscured flag, plus the partially-obscured flag from API 29 on.
        if ((event.getFlags() & (Build.VERSION.SDK_INT >= 29 ? 3 : 1)) != 0) {
            // Once any event of a gesture is obscured, the rest of that gesture is swallowed until
            // the next ACTION_DOWN, even if later events are clear.
            this.blockedGesture = true;
            if (this.deliveredGesture) {
                // Cancel the part of the gesture that was already delivered.
                long downTime = event.getDownTime();
                long eventTime = event.getEventTime();
                // 3 is ACTION_CANCEL; pointers, times and state are copied from the current event.
                int action = 3;
                int pointerCount = event.getPointerCount();
                MotionEvent.PointerProperties[] pointerPropertiesArr = new MotionEvent.PointerProperties[event.getPointerCount()];
                int pointerCount2 = event.getPointerCount();
                for (int i = 0; i < pointerCount2; i++) {
                    MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
                    event.getPointerProperties(i, pointerProperties);
                    pointerPropertiesArr[i] = pointerProperties;
                }
                MotionEvent.PointerCoords[] pointerCoordsArr = new MotionEvent.PointerCoords[event.getPointerCount()];
                int pointerCount3 = event.getPointerCount();
                for (int i2 = 0; i2 < pointerCount3; i2++) {
                    MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i2, pointerCoords);
                    pointerCoordsArr[i2] = pointerCoords;
                }
                MotionEvent motionEventObtain = MotionEvent.obtain(downTime, eventTime, action, pointerCount, pointerPropertiesArr, pointerCoordsArr, event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), 0);
                try {
                    // The cancel's result is ignored, and the copy is recycled even if next
                    // throws.
                    Object objInvoke = next.invoke(motionEventObtain);
                    ((Boolean) objInvoke).booleanValue();
                    motionEventObtain.recycle();
                    this.deliveredGesture = false;
                } catch (Throwable th) {
                    motionEventObtain.recycle();
                    throw th;
                }
            }
        }
        // Blocked events report as handled, so nothing else acts on them.
        if (this.blockedGesture) {
            return true;
        }
        // 1 is ACTION_UP and 3 is ACTION_CANCEL; after either, nothing is left open to cancel.
        this.deliveredGesture = (event.getActionMasked() == 1 || event.getActionMasked() == 3) ? false : true;
        Object objInvoke2 = next.invoke(event);
        return ((Boolean) objInvoke2).booleanValue();
    }
}
