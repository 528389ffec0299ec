/*
 * Runs normal RecyclerView touch dispatch first, then hands the event and that result to an
 * optional listener, whose answer replaces the result.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlefen.usbfusion.interfaces.OnDispatchListener;

/**
 * RecyclerView that lets a listener see each touch event after normal dispatch and decide the
 * result, like DispatchRelativeLayout.
 */
public class BaseRecyclerView extends RecyclerView {

    private OnDispatchListener mListener;

    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list has already handled the event at this point, so the listener cannot stop
        // scrolling or clicks; it only changes what is reported to the parent.
        boolean result = super.dispatchTouchEvent(ev);
        return mListener != null ? mListener.onDispatch(ev, result) : result;
    }

    public void setOnDispatchListener(OnDispatchListener listener) {
        mListener = listener;
    }
}
