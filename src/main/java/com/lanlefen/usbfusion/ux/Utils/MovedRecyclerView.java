/*
 * A RecyclerView that scrolls as usual and also reports drag steps, release and click from raw
 * touch coordinates. mDispatch chooses where tracking runs: when it is true, dispatchTouchEvent
 * tracks every event after super has handled it; when it is false, only events that reach
 * onTouchEvent are tracked. An OnDispatchListener, if set, decides what dispatchTouchEvent
 * returns, given the event and super's result. On release it stores horizontal and vertical travel
 * per 100 ms, and each press hides the navigation bar.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.interfaces.OnDispatchListener;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;

public class MovedRecyclerView extends RecyclerView {

    private long touchDownPts;
    private float averageY;
    private float lastRawX, lastRawY;
    private float rawX, rawY;

    private int downX, downY;
    private OnMovementListener mListener;
    private float averageX;
    private OnDispatchListener mDispatchListener;
    /**
     * Off by default, so tracking starts in onTouchEvent.
     */
    private boolean mDispatch = false;
    private int lastX;
    private int lastY;
    private float screenWidth;

    public MovedRecyclerView(@NonNull Context context) {
        super(context);
    }

    public MovedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MovedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Super runs first, so children and scrolling see the event before tracking does.
        boolean consume = super.dispatchTouchEvent(event);
        if (mDispatch) {
            handleTouchEvent(event);
        }
        // The listener can override whether the event counts as consumed, which controls whether
        // later events of the gesture are delivered.
        return mDispatchListener != null? mDispatchListener.onDispatch(event, consume) : consume;
    }

    public void setOnDispatchListener(OnDispatchListener listener) {
        this.mDispatchListener = listener;
    }

    public void setDispatch(boolean dispatch) {
        this.mDispatch = dispatch;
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
        // dispatchTouchEvent already tracked this event in dispatch mode, and super's dispatch
        // usually leads here too, so this guard stops it being handled twice.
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
                    // The cast needs the view's context to be an Activity; any other context
                    // throws ClassCastException on every press.
                    UIHelper.hideNavigationBar((Activity)getContext());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                averageY = (event.getRawY() - downY) / ((TimeUtils.getNowMills() - touchDownPts) / 100.0f);
                // Same measure as averageY: 200 px right over 400 ms gives 200 / 4 = 50 px per 100
                // ms.
                averageX = (event.getRawX() - downX) / ((TimeUtils.getNowMills() - touchDownPts) / 100.0f);

                if (mListener != null) {
                    mListener.onAbort(event.getRawX(), event.getRawY());
                }
                // A click needs under 150 ms and less than 10 px of travel on both axes.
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
                // A raw 0 on either axis is taken as a bad sample and skipped.
                if (event.getRawX() == 0 || event.getRawY() == 0) {
                    break;
                }
                rawX = event.getRawX();
                rawY = event.getRawY();
                Log.d("debug_MovedImageView", "rawX=" + rawX + " rawY=" + rawY + " lastRawX=" + lastRawX + " lastRawY=" + lastRawY);
                // Reached only when the reference is zero, for example after a press within 1 px
                // of the left or top edge, since truncation turns it to 0, or when no DOWN was
                // tracked.
                if (lastRawX == 0 || lastRawY == 0) {
                    lastRawX = rawX;
                    lastRawY = rawY;
                    // Moves the vertical origin to this first valid sample, so averageY and the
                    // click test measure y from here while x still measures from the press.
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

    /**
     * Value from the latest UP or CANCEL; 0 before any release.
     */
    public float getAverageY() {
        return averageY;
    }

    public float getAverageX() {
        return averageX;
    }
}
