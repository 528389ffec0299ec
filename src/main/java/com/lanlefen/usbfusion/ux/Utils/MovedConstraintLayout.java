/*
 * A ConstraintLayout that the finger can drag around: each move shifts it by the touch delta, and
 * the overridden setX and setY keep at least half of it inside a mWidth by mHeight area. That area
 * comes from setMaxSize or, when left at 0, from the real display size on the first touch. On up
 * or cancel it reports the raw release position through onAbort and, for a short press that barely
 * moved, also calls onClick.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.utils.Log;

public class MovedConstraintLayout extends ConstraintLayout {

    /**
     * Raw screen coordinates of the press, used only for the click test.
     */
    private int downX;
    private int downY;
    /**
     * View-local press coordinates, not updated while moving: because the view moves with the
     * finger, the finger stays near the same local point, so x - lastX is the movement since the
     * last event. Example: a press at local 40 followed by a 5px move gives 45, a shift of 5, and
     * the finger is back at local 40.
     */
    private int lastX, lastY;
    private int mWidth, mHeight;
    private float screenWidth;

    private OnMovementListener mListener;

    public interface OnMovementListener{
        void onMove(int deltaX, int deltaY);
        void onAbort(float x, float y);
        void onClick();
    }

    public MovedConstraintLayout(Context context) {
        super(context);
    }

    public MovedConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovedConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MovedConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 设置最大宽度和最大高度
     * @param width 最大宽度
     * @param height 最大高度
     */
    public void setMaxSize(int width, int height) {
        // Passing 0 for either size makes the next touch use the real display size for that axis.
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Time of the press in milliseconds, compared against the release time in the click test.
     */
    private long touchDownPts;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The bounds are filled in lazily here; once nonzero they are not re-read.
        if (0 == mWidth) {
            mWidth = getScreenWidth();
        }
        if (0 == mHeight) {
            mHeight = getScreenHeight();
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("debug_drag", "ACTION_DOWN");
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                lastX = x;
                lastY = y;
                touchDownPts =  TimeUtils.getNowMills();
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - lastX;
                int deltaY = y - lastY;

                // 移动范围由 setX / setY 限制
                setX(getX() + deltaX);
                setY(getY() + deltaY);

                // A value of 0 is treated as unset, for example when no ACTION_DOWN was seen, and
                // the first move's raw position becomes the origin for the click test.
                if (0 ==downX) {
                    downX = (int) event.getRawX();
                }

                if (0 == downY) {
                    downY = (int) event.getRawY();
                }
                // Returning here skips the shared super call at the end, so the parent class sees
                // each move once.
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.d("debug_drag", event.getAction() == MotionEvent.ACTION_UP ? "ACTION_UP" : "ACTION_CANCEL");
                if (null != mListener) {
                    // onAbort fires on every up and cancel before the click test, so a tap
                    // produces onAbort and then onClick.
                    mListener.onAbort(event.getRawX(), event.getRawY());
                }
                // A click needs under 150 ms and less than 10px of raw movement on each axis; 120
                // ms with 4px counts, 200 ms does not.
                if (TimeUtils.getNowMills() - touchDownPts < 150
                        && Math.abs(event.getRawX()-downX) < 10
                        && Math.abs(event.getRawY()-downY) < 10 ) {
                    if (null != mListener) {
                        mListener.onClick();
                    }
                }
                break;
        }
        super.onTouchEvent(event);
        // Always true, so this view keeps receiving the whole gesture.
        return true;
    }

    @Override
    public void setX(float x) {
        // Keeps x within [-width/2, mWidth - width/2]; for a 200px-wide view and mWidth 1080 that
        // is -100 to 980, so at least half of the view stays inside the area.
        if (x <= -getWidth() / 2F) {
            x = -getWidth() / 2F;
        }
        if (x >= (mWidth - getWidth() / 2F)) {
            x = mWidth - getWidth() / 2F;
        }
        super.setX(x);
    }

    @Override
    public void setY(float y) {
        // The same rule vertically, using the view's height and mHeight.
        if (y <= -getHeight() / 2F) {
            y = -getHeight() / 2F;
        }
        if (y >= (mHeight - getHeight() / 2F)) {
            y = mHeight - getHeight() / 2F;
        }
        super.setY(y);
    }

    // 获取屏幕内容的高度 和 宽度
    public int getScreenHeight() {
        // getRealSize gives the full size of the default display, not reduced by system bars, read
        // through the application context rather than this view's.
        WindowManager windowManager = (WindowManager) CustomApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point point = new Point();
        display.getRealSize(point);
        LogUtils.d("getScreenHeight Height=" + point.y + " Width=" + point.x);
        return point.y;
    }

    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager) CustomApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point point = new Point();
        display.getRealSize(point);
        return point.x;
    }

    public void setOnMovementListener(OnMovementListener listener) {
        // A single listener is kept; a new one replaces the old.
        mListener = listener;
    }
}
