/*
 * Implements a vertical slider that turns a touch position into zoom or focus commands. The track
 * and thumb sizes are measured once at construction. Each touch maps y to a clamped thumb
 * position, a direction chosen by half and AdjType, a speed level based on distance from the
 * center, and an absolute value from 1 at the top to 0 at the bottom. Callbacks are throttled to
 * one per second. While the finger stays down, a 500 ms loop on mLoopHandler replays the last
 * touch so a held finger keeps sending, and release hides the thumb, notifies both listeners and
 * stops the loop.
 */
package com.lanlefen.usbfusion.ux.ptz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.Logger;

public class VerticalCtrlView extends FrameLayout {
    private static final String TAG = "VerticalCtrlView";

    private static final int LOOP_MSG_EVENT = 1;

    private int mDragViewRadius;
    private int mRootViewW;
    private int mRootViewH;
    private View mCtrlRootView;
    private View mMarkView;// 垂直状态条
    private View mDragView;
    private int mVerticalIvId;
    private int mNumSteps;
    private DragListener mDragListener;
    private FocusChangedListener mFocusChangedListener;

    private float lastTouchX;
    private float lastTouchY;
    private boolean isTouching;

    private Handler mLoopHandler;
    /**
     * Time of the last callback batch. Both the one-second throttle and the loop check read it.
     */
    private long mLastSendMsgTs;

    private int mAdjType;

    public VerticalCtrlView(Context context) {
        this(context, null);
    }

    public VerticalCtrlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainAttrs(context, attrs);
        init(context);
    }

    private void obtainAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalCtrlView);
        try {
            // Attribute indices follow the styleable order. The defaults are 10 steps, no mark
            // background and zoom.
            mNumSteps = ta.getInt(1, 10);
            mVerticalIvId = ta.getResourceId(2, 0);
            mAdjType = ta.getInt(0, AdjType.ZOOM);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ta.recycle();
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vtal_ptz_ctrl_view, this, true);
        mMarkView = findViewById(R.id.ids_vtal_mark);
        mMarkView.setBackgroundResource(mVerticalIvId);

        mCtrlRootView = findViewById(R.id.val_ctrl_root_view);
        // Measured with unspecified specs because layout has not run yet. The sizes read here stay
        // fixed after construction.
        mCtrlRootView.measure(0, 0);

        mRootViewW = mCtrlRootView.getMeasuredWidth();
        mRootViewH = mCtrlRootView.getMeasuredHeight();

        mDragView = findViewById(R.id.ids_drag_view);
        mDragView.measure(0, 0);
        // The thumb radius is half its measured width. It is used both to center the thumb on the
        // touch and to clamp it inside the track.
        mDragViewRadius = mDragView.getMeasuredWidth() >> 1;

        mLoopHandler = new Handler(msg -> {
            switch (msg.what) {
                case LOOP_MSG_EVENT:
                    // Once the finger lifts, the loop stops rescheduling itself.
                    if (!isTouching) {
                        return false;
                    }
                    long timeDif = SystemClock.elapsedRealtime() - mLastSendMsgTs;
                    // showDragViewAtLocation also needs more than 1000 ms since the last send. So
                    // a finger held still resends about once a second, on the first loop tick
                    // after that gap.
                    if (timeDif > 500) {
                        showDragViewAtLocation(lastTouchX, lastTouchY);
                    }
                    mLoopHandler.sendEmptyMessageDelayed(LOOP_MSG_EVENT, 500);
                    break;
                default:
                    break;
            }
            return false;
        });

        mCtrlRootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isTouching = false;
                        mDragView.setVisibility(GONE);
                        if (mDragListener != null) {
                            mDragListener.onDragRelease();
                        }
                        if (mFocusChangedListener != null) {
                            mFocusChangedListener.onFocusRelease();
                        }
                        // Clears the pending loop tick so no replay runs after release.
                        mLoopHandler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        mDragView.setVisibility(VISIBLE);
                        showDragViewAtLocation(x, y);
                        // Starts the replay loop. Its first tick runs right away but sends nothing
                        // unless the throttle has lapsed.
                        mLoopHandler.sendEmptyMessage(LOOP_MSG_EVENT);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        showDragViewAtLocation(x, y);
                        lastTouchX = x;
                        lastTouchY = y;
                        return true;
                    default:
                        break;
                }
                lastTouchX = x;
                lastTouchY = y;
                return true;
            }
        });
    }

    private void showDragViewAtLocation(float x, float y) {
        // A touch exactly on the center line has no direction or speed, so it is ignored and the
        // thumb stays where it was.
        if (y == mRootViewH >> 1) {
            return;
        }
        Point p = getCoordinates(x, y);

        int left = p.x - mDragViewRadius;
        int top = p.y - mDragViewRadius;
        mDragView.setTranslationX(left);
        mDragView.setTranslationY(top);

        // Callbacks fire at most once per 1000 ms, and the timestamp updates only when they fire.
        // An unsupported type returns before updating it.
        if (SystemClock.elapsedRealtime() - mLastSendMsgTs > 1000) {
            int direction = getDirection(y);
            if (direction < 0) {
                return;
            }
            int yNum = getSpeedLevel(y);

            if (mDragListener != null) {
                mDragListener.onDragPress(direction, yNum);
            }
            if (mFocusChangedListener != null) {
                float absValue = getAbsoluteValue(y);
                mFocusChangedListener.onFocusChanged(absValue);
            }

            mLastSendMsgTs = SystemClock.elapsedRealtime();
        }
    }

    private Point getCoordinates(float x, float y) {
        // The x argument is replaced by the track center, so the thumb moves only vertically. y is
        // clamped to keep the thumb inside the track: with height 200 and radius 20, y stays
        // within 20..180.
        x = mRootViewW >> 1;
        if (y < mDragViewRadius) {
            y = mDragViewRadius;
        } else if (y > mRootViewH - mDragViewRadius) {
            y = mRootViewH - mDragViewRadius;
        }

        return new Point((int) x, (int) y);
    }

    private int getSpeedLevel(float y) {
        float baseLine = mRootViewH >> 1;
        float abs = Math.abs(y - baseLine);
        // Example with height 200 and 10 steps: the baseline is 100, y 30 gives distance 70 and
        // level 7. The min caps touches beyond the track ends at 10.
        return Math.min(mNumSteps, (int) (abs * mNumSteps / baseLine));
    }

    private float getAbsoluteValue(float y) {
        if (y < 0) {
            y = 0f;
        } else if (y > mRootViewH) {
            y = mRootViewH;
        }

        // Maps y to 1 at the top edge and 0 at the bottom, clamped to the track. With height 200,
        // y 50 gives 0.75.
        return 1 - (y / mRootViewH);
    }

    private int getDirection(float y) {
        // The lower half (larger y) returns 5 for zoom and 0 for focus, and the upper half returns
        // 4 and 1. Any other type returns -1, which makes the caller skip the callbacks.
        if (y > (mRootViewH >> 1)) {
            if (mAdjType == AdjType.ZOOM) {
                return 5;
            }
            if (mAdjType == AdjType.FOCUS) {
                return 0;
            }
            Logger.i(TAG, "not support type.");
        } else {
            if (mAdjType == AdjType.ZOOM) {
                return 4;
            }
            if (mAdjType == AdjType.FOCUS) {
                return 1;
            }
            Logger.i(TAG, "not support type.");
        }
        return -1;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setFocusChangedListener(FocusChangedListener changedListener) {
        mFocusChangedListener = changedListener;
    }

    public interface DragListener {
        void onDragPress(int ptzDir, int yNum);

        void onDragRelease();
    }

    public interface FocusChangedListener {
        void onFocusChanged(float amount);

        void onFocusRelease();
    }

    public interface AdjType {
        int ZOOM = 1;
        int FOCUS = 2;

    }

}
