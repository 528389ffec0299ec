/*
 * Tracks touch gestures on a text view in dispatchTouchEvent before handing each event to super,
 * so the listener hears about a press, a drag and a release. onTouchEvent takes every event, which
 * keeps the whole gesture coming to this view. Drag steps are floats measured between consecutive
 * valid raw samples. On release it stores vertical travel per 100 ms for getAverageY. The listener
 * gets onDown at the press, onMove while dragging and onAbort at release.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.utils.Log;

public class MovedTextView extends AppCompatTextView {
    /**
     * Raw screen position of the press, truncated to whole pixels; averageY measures from here.
     */
    private float downX, downY;
    private int lastX, lastY; //按下时的视图内坐标
    private OnMovementListener mListener;

    /**
     * Previous raw sample; zero on either axis means no reference yet.
     */
    private float lastRawX, lastRawY;
    private float rawX, rawY;
    private float screenWidth;

    private long touchDownPts;
    private float averageY;

    public MovedTextView(Context context) {
        super(context);
    }

    public MovedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        screenWidth = dm.widthPixels;
    }

    /**
     * Tracking runs before super, so the listener reacts before the view's own handling, and the
     * result is always super's.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Log.d("debug_MovedImageView", "ACTION_DOWN");
            downX = (int) event.getRawX();
            downY = (int) event.getRawY();

            lastRawX = downX;
            lastRawY = downY;
            rawX = downX;
            rawY = downY;

            lastX = eventX;
            lastY = eventY;

            touchDownPts = TimeUtils.getNowMills();
            // onDown fires before super handles the press.
            if (mListener != null) {
                mListener.onDown();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Travel per 100 ms: 150 px over 300 ms gives 150 / 3 = 50; a zero-length press gives
            // infinity or NaN.
            averageY = (event.getRawY() - downY) / ((TimeUtils.getNowMills() - touchDownPts) / 100.0f);
            Log.d("debug_MovedImageView", (event.getAction() ==  MotionEvent.ACTION_UP ? "ACTION_UP" : "ACTION_CANCEL")
                    + " Math.abs(x - lastX)=" + Math.abs(eventX - lastX)
                    + " Math.abs(y - lastX)=" + Math.abs(eventY - lastY)
                    + " TimeUtils.getNowMills() - touchDownPts=" + (TimeUtils.getNowMills() - touchDownPts)
                    + " event.getRawY()=" + event.getRawY()
                    + " downY=" + downY
                    + " averageY=" + averageY);
            // onAbort fires on every UP and CANCEL, with the release point in raw screen
            // coordinates.
            if (mListener != null) {
                mListener.onAbort(event.getRawX(), event.getRawY());
            }
            if (TimeUtils.getNowMills() - touchDownPts < 150) {
                if (Math.abs(event.getRawX() - downX) < 10
                        && Math.abs(event.getRawY() - downY) < 10) {

                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (downY != 0 && Math.abs(downY - event.getRawY()) > 1
                    && downX != 0 && Math.abs(downX - event.getRawX()) > 1) {
            }
            // A raw 0 on either axis is taken as a bad sample and skipped; the event still goes to
            // super.
            if (event.getRawX() == 0 || event.getRawY() == 0) {
                break;
            }
            rawX = event.getRawX();
            rawY = event.getRawY();
            Log.d("debug_MovedImageView", "rawX=" + rawX + " rawY=" + rawY + " lastRawX=" + lastRawX + " lastRawY=" + lastRawY);
            // With no reference, for example after a press within 1 px of an edge, the sample only
            // sets it and nothing is reported.
            if (lastRawX == 0 || lastRawY == 0) {
                lastRawX = rawX;
                lastRawY = rawY;
                return super.dispatchTouchEvent(event);
            }
            // Example: reference 100.0, sample 102.7 gives 2.7, and the reference becomes 102.7,
            // so the next sample at 103.5 gives 0.8.
            float deltaX = rawX - lastRawX;
            float deltaY = rawY - lastRawY;
            if (mListener != null) {
                // Deltas are passed as floats, matching the reference, so sub-pixel moves add up.
                mListener.onMove(deltaX, deltaY);
            }
            lastRawX = rawX;
            lastRawY = rawY;
            break;
        }

        return super.dispatchTouchEvent(event);
    }

    public static interface OnMovementListener {
        public void onDown();
        public void onMove(float x, float y);
        public void onAbort(float rawX, float rawY);
    }

    public float getAverageY() {
        return averageY;
    }

    public void setOnMovementListener(OnMovementListener listener) {
        this.mListener = listener;
    }

    /**
     * Animates over 400 ms with overshoot: a raw y within 200 dp of the top moves the view's
     * vertical center to y 0; otherwise, the right half moves its horizontal center to the
     * screen's right edge, and the left half moves x to minus half the width.
     */
    private void adsorbAnim(float rawX, float rawY) {
        if (rawY <= SizeUtils.dp2px(200)) {
            float y = -getY() - getHeight()/2.0f;
            animate().setDuration(400).setInterpolator(new OvershootInterpolator())
                    .yBy(y).start();
        } else if (rawX >= screenWidth/2) {
            float x = screenWidth - getX() - getWidth()/2.0f;
            animate().setDuration(400).setInterpolator(new OvershootInterpolator())
                    .xBy(x).start();
        } else {
            ObjectAnimator oa = ObjectAnimator.ofFloat(this, "x", new float[]{
                    getX(), -getWidth()/2.0f});
            oa.setInterpolator(new OvershootInterpolator());
            oa.setDuration(400);
            oa.start();
        }
    }

    /**
     * Super is not called, so TextView's own touch handling, such as click listeners and text
     * selection, does not run.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is taken, so the MOVE and UP of a drag that began here follow its DOWN.
        return true;
    }
}
