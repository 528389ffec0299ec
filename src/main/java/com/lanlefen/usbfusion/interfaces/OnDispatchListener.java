/*
 * Listener that is given a MotionEvent and an intercept flag and returns a boolean.
 */
package com.lanlefen.usbfusion.interfaces;

import android.view.MotionEvent;

public interface OnDispatchListener {
    boolean onDispatch(MotionEvent event, boolean isIntercept);
}
