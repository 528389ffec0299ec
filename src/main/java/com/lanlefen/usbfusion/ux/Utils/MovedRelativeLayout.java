/*
 * A RelativeLayout that turns its own touches into drag, release and click callbacks from raw
 * screen coordinates. While mDispatch is false, onTouchEvent tracks events and dispatchTouchEvent
 * returns super's result. While it is true, tracking stops and the dispatch listener, if set,
 * decides what dispatchTouchEvent returns. On release it stores horizontal and vertical travel per
 * 100 ms, and each press hides the navigation bar.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.interfaces.OnDispatchListener;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;

public class MovedRelativeLayout extends RelativeLayout {
    private long touchDownPts;
    private float averageY;
    private float lastRawX, lastRawY;
    private float rawX, rawY;

    private int downX, downY;
    private OnMovementListener mListener;
    private float averageX;
    private int lastX;
    private int lastY;
    private float screenWidth;
    private ViewDragHelper viewDragHelper;
    private OnDispatchListener mDispatchListener;
    /**
     * Off by default, so callbacks work and the dispatch listener is not consulted.
     */
    private boolean mDispatch = false;

    public MovedRelativeLayout(Context context) {
        super(context);
        initViewDragHelper();
    }

    public MovedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewDragHelper();
    }

    public MovedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViewDragHelper();
    }

    public void setDispatch(boolean dispatch) {
        this.mDispatch = dispatch;
    }

    /**
     * Stores the listener that dispatchTouchEvent consults; it has effect only while mDispatch is
     * true.
     */
    public void onDispatch(OnDispatchListener listener) {
        this.mDispatchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consume = super.dispatchTouchEvent(event);
        // In normal mode the listener is skipped and super's result is returned as it is.
        if (!mDispatch) {
          return consume;
        }
        return mDispatchListener != null ? mDispatchListener.onDispatch(event, consume) : consume;
    }

    private void initViewDragHelper() {
    }

    @Override
    public void computeScroll() {
      super.computeScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        screenWidth = dm.widthPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layout's onTouchEvent gets only events that no child consumed, and the rest of a
        // gesture arrives only if super consumes the DOWN, for example when the layout is
        // clickable.
        if (!mDispatch) {
            handleTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void handleTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("debug_MovedImageView", "ACTION_DOWN");
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();

                lastRawX = downX;
                lastRawY = downY;
                rawX = downX;
                rawY = downY;

                lastX = x;
                lastY = y;

                touchDownPts = TimeUtils.getNowMills();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The cast needs the context to be an Activity; any other context throws
                    // ClassCastException on every press.
                    UIHelper.hideNavigationBar((Activity)getContext());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Travel per 100 ms: 300 px over 600 ms gives 50; a zero-length press divides by
                // zero and gives infinity or NaN.
                averageY = (event.getRawY() - downY) / ((TimeUtils.getNowMills() - touchDownPts) / 100.0f);
                averageX = (event.getRawX() - downX) / ((TimeUtils.getNowMills() - touchDownPts) / 100.0f);

                // onAbort fires on every UP and CANCEL, before any onClick.
                if (mListener != null) {
                    mListener.onAbort(event.getRawX(), event.getRawY());
                }
                // A click needs under 150 ms and less than 10 px on both axes, so 100 ms and 4 px
                // counts.
                if (TimeUtils.getNowMills() - touchDownPts < 150) {
                    if (Math.abs(event.getRawX() - downX) < 10
                            && Math.abs(event.getRawY() - downY) < 10) {
                        if (mListener != null) {
                            mListener.onClick();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY != 0 && Math.abs(downY - event.getRawY()) > 1
                        && downX != 0 && Math.abs(downX - event.getRawX()) > 1) {
                }
                // A raw 0 on either axis is taken as a bad sample and skipped, including real
                // touches at the screen's left or top edge.
                if (event.getRawX() == 0 || event.getRawY() == 0) {
                    break;
                }
                rawX = event.getRawX();
                rawY = event.getRawY();
                Log.d("debug_MovedImageView", "rawX=" + rawX + " rawY=" + rawY + " lastRawX=" + lastRawX + " lastRawY=" + lastRawY);
                // A zero reference is possible only after a press within 1 px of an edge, since
                // truncation turns it to 0, or with no tracked DOWN; the first valid sample then
                // seeds it.
                if (lastRawX == 0 || lastRawY == 0) {
                    lastRawX = rawX;
                    lastRawY = rawY;
                    // The vertical origin moves to this sample, so averageY and the click test
                    // measure y from here while x still measures from the press.
                    downY = (int) lastRawY;
                    return;
                }
                float deltaX = rawX - lastRawX;
                float deltaY = rawY - lastRawY;
                if (mListener != null) {
                    // Deltas are truncated toward zero, and the reference advances only by the
                    // reported amount, so the remainder carries into later moves.
                    mListener.onMove((int)deltaX, (int)deltaY);
                }
                lastRawX += (int) deltaX;
                lastRawY += (int) deltaY;
                break;
        }
    }

    public static interface OnMovementListener {
        /**
         * Deltas are whole pixels; any fraction left over stays in the reference point.
         */
        public void onMove(int x, int y);
        public void onAbort(float rawX, float rawY);
        public void onClick();
    }

    public void setOnMovementListener(OnMovementListener listener) {
        this.mListener = listener;
    }
}
