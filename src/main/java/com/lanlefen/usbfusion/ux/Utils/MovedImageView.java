/*
 * Turns the raw screen coordinates of a touch gesture into callbacks: whole-pixel drag steps, a
 * release notice, and a click for short, nearly still presses. onTouchEvent lets at most one MOVE
 * through per minMoveStep milliseconds and always passes every other action on to
 * innerOnTouchEvent. innerOnTouchEvent keeps the press origin, the previous reference point and
 * the press time in fields that last for one gesture. On release it also stores the vertical speed
 * and the last reported point, which getAverageY and getLocation return.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.utils.Log;

public class MovedImageView extends AppCompatImageView {
    /**
     * Raw screen position of the press, truncated to whole pixels; the click test and averageY
     * measure travel from here.
     */
    private float downX, downY;
    private int lastX, lastY; //按下时的视图内坐标
    private OnMovementListener mListener;

    /**
     * Null until the first reported move; after that it holds the raw point of the latest reported
     * move.
     */
    private PointF mLocation;
    /**
     * Reference point that drag deltas are measured from; zero on either axis means no reference
     * yet.
     */
    private float lastRawX, lastRawY;
    private float rawX, rawY;
    private float screenWidth;

    private long touchDownPts;
    private float averageY;

    /**
     * A MOVE is handled only if strictly more than this many ms have passed since the last handled
     * MOVE or the press; with 16, a MOVE 16 ms later is skipped and one 17 ms later is handled.
     */
    private int minMoveStep = 16; //ms
    private long mLastMovePts;

    public MovedImageView(Context context) {
        super(context);
    }

    public MovedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Display width, refreshed on every measure; adsorbAnim uses it to choose between the left
        // and right edges.
        screenWidth = dm.widthPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointer-down actions from a second finger carry index bits, so they fall to the else
        // branch and match no case in innerOnTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastMovePts = TimeUtils.getNowMills();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE){
            long now = TimeUtils.getNowMills();
            if (now - mLastMovePts > minMoveStep) {
                innerOnTouchEvent(event);
                mLastMovePts = now;
            }
        } else {
            innerOnTouchEvent(event);
        }
        // The result comes from super alone, so later events of a gesture arrive only if super
        // consumes the DOWN, as it does when the view is clickable.
        return super.onTouchEvent(event);
    }

    public void setMinMoveStep(int step) {
        minMoveStep = step;
    }

    private void innerOnTouchEvent(MotionEvent event) {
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
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Travel per 100 ms: 300 px down over 600 ms gives 300 / 6 = 50; a release in the same
            // millisecond divides by zero and yields infinity or NaN.
            averageY = (event.getRawY() - downY) / ((TimeUtils.getNowMills() - touchDownPts) / 100.0f);
            Log.d("debug_MovedImageView", (event.getAction() ==  MotionEvent.ACTION_UP ? "ACTION_UP" : "ACTION_CANCEL")
                + " Math.abs(x - lastX)=" + Math.abs(eventX - lastX)
                + " Math.abs(y - lastX)=" + Math.abs(eventY - lastY)
                + " TimeUtils.getNowMills() - touchDownPts=" + (TimeUtils.getNowMills() - touchDownPts)
                + " event.getRawY()=" + event.getRawY()
                + " downY=" + downY
                + " averageY=" + averageY);
            // onAbort fires on every UP and CANCEL, before any onClick.
            if (mListener != null) {
                mListener.onAbort(event.getRawX(), event.getRawY());
            }
            // A click needs under 150 ms and less than 10 px on both axes; 120 ms and 6 px counts,
            // while a CANCEL that meets these limits also counts.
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
            // A raw coordinate of 0 is taken as a bad sample and skipped, which also skips real
            // touches on the screen's left or top edge.
            if (event.getRawX() == 0 || event.getRawY() == 0) {
                break;
            }
            rawX = event.getRawX();
            rawY = event.getRawY();
            Log.d("debug_MovedImageView", "rawX=" + rawX + " rawY=" + rawY + " lastRawX=" + lastRawX + " lastRawY=" + lastRawY);
            // With no reference point, the first valid sample only sets it and reports nothing.
            if (lastRawX == 0 || lastRawY == 0) {
                lastRawX = rawX;
                lastRawY = rawY;
                return;
            }
            // Example: reference 100, sample 102.7 gives 2.7; onMove gets 2 and the reference
            // becomes 102, so the next sample at 103.5 gives 1.5 and reports 1.
            float deltaX = rawX - lastRawX;
            float deltaY = rawY - lastRawY;
            mLocation = new PointF(event.getRawX(), event.getRawY());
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

    /**
     * onMove declares floats, but this class always passes whole-pixel values.
     */
    public static interface OnMovementListener {
        public void onMove(float x, float y);
        public void onAbort(float rawX, float rawY);
        public void onClick();
    }

    /**
     * Value from the most recent UP or CANCEL; 0 before the first release.
     */
    public float getAverageY() {
        return averageY;
    }

    public PointF getLocation() {
        return mLocation;
    }

    public void setOnMovementListener(OnMovementListener listener) {
        this.mListener = listener;
    }

    /**
     * Animates over 400 ms with overshoot: a raw y within 200 dp of the top moves the view up
     * until its vertical center is at y 0; otherwise, a press on the right half moves its
     * horizontal center to the screen's right edge, and a press on the left half moves x to minus
     * half the width.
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
}
