/*
 * A RelativeLayout that lets one listener see each touch event after normal dispatch to its
 * children and decide the value returned to the parent.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lanlefen.usbfusion.interfaces.OnDispatchListener;

public class DispatchRelativeLayout extends RelativeLayout {

    private OnDispatchListener mListener;

    public DispatchRelativeLayout(Context context) {
        super(context);
    }

    public DispatchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DispatchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first, so the listener receives the real outcome as its second
        // argument.
        boolean result = super.dispatchTouchEvent(ev);
        // The listener's return value replaces the result; returning false for ACTION_DOWN tells
        // the parent this view did not take the gesture, so the rest of that gesture is not
        // delivered here.
        return mListener != null ? mListener.onDispatch(ev, result) : result;
    }

    /**
     * 设置事件过程监听
     *
     * @param listener 监听器
     */
    public void setOnDispatchListener(OnDispatchListener listener) {
        // Only one listener is kept; a new call replaces it and null restores plain dispatch.
        mListener = listener;
    }
}
