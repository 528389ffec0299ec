package com.lanlefen.usbfusion.ux.Controller;

import android.view.MotionEvent;

import com.lanlefen.usbfusion.utils.TouchGestureDetector;

/**
 * Gesture detection for touches made in annotation mode. The touches still draw; the listeners
 * only learn of taps, scrolls and long presses, for example to close a panel. Built without a
 * context, so no pinch is reported.
 */
public class AnnotationGestureHelper {
    private final TouchGestureDetector mDetector =
            new TouchGestureDetector(null, new TouchGestureDetector.OnTouchGestureListener() {
            });

    public void addListener(TouchGestureDetector.OnTouchGestureListener listener) {
        mDetector.addListener(listener);
    }

    public void removeListener(TouchGestureDetector.OnTouchGestureListener listener) {
        mDetector.removeListener(listener);
    }

    public void handleMotionEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
    }
}
