/*
 * Provides a pan-tilt control pad with two inputs: four direction keys report press and release
 * through DirKeyListener, and a drag knob on the round root view reports pan and tilt speeds
 * through OmniDragListener. init wires the touch listeners, then measures the root and the knob
 * once to fix the geometry fields that all the touch math shares. A drag must start near the pad
 * center. Each move clamps the knob inside the circle and, at most once per second, converts the
 * touch point into speeds; lifting the finger hides the knob and signals the end.
 */
package com.lanlefen.usbfusion.ux.ptz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.Logger;

public class DirectionCtrlView extends FrameLayout {
    private static final String TAG = "DirectionCtrlView";
    private View mDirUpKey;
    private View mDirDownKey;
    private View mDirLeftKey;
    private View mDirRightKey;
    private View mDragView;
    private View mCtrlRootView;
    private int mViewWidth;
    private int mViewHeight;
    private int mDragViewWidth;
    private int mDragViewHeight;
    /**
     * Half the knob width. It is subtracted from the outer radius so the knob stays inside the
     * pad, and from positions so they mark the knob's center.
     */
    private int mDragRadius;
    /**
     * Top value returned by getSpeedLevel, read from the view attributes with a default of 10.
     */
    private int mMaxSpeedLevel;
    private DirKeyListener mDirKeyListener;
    private OmniDragListener mOmniDragListener;
    /**
     * Half the measured root width, used on both axes as the pad center for the start check and
     * the speed math. For example, a root 200 px wide gives 100.
     */
    private float mRadius;
    /**
     * True only between a touch-down near the center and the next up or cancel; moves outside that
     * span are ignored.
     */
    private boolean isValidTouch;
    /**
     * Time of the last speed callback on the elapsedRealtime clock. It starts at 0 and limits
     * callbacks to one per 1000 ms.
     */
    private long mLastSendMsgTs;

    public DirectionCtrlView(Context context) {
        this(context, null);
    }

    public DirectionCtrlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirectionCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainAttrs(context, attrs);
        init(context);
    }

    /**
     * Reads index 0 of the DirectionCtrlView styleable as the maximum speed level, falling back to
     * 10, and recycles the TypedArray in finally so it is released even when reading throws.
     */
    private void obtainAttrs(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DirectionCtrlView);
        try {
            mMaxSpeedLevel = arr.getInt(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            arr.recycle();
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.direction_ctrl_layout, this, true);
        mDirUpKey = findViewById(R.id.ids_ptz_dir_up);
        // Each key sends its direction code (up 1, down 3, left 0, right 2) with a fixed speed of
        // 5 on touch-down. Up and cancel both deselect and release, so a gesture taken over by a
        // parent still stops motion; returning true keeps the rest of the gesture coming to the
        // key.
        mDirUpKey.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDirUpKey.setSelected(true);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyPress(1, 5);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mDirUpKey.setSelected(false);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyRelease();
                        }
                        break;
                }
                return true;
            }
        });

        mDirDownKey = findViewById(R.id.ids_ptz_dir_down);
        mDirDownKey.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDirDownKey.setSelected(true);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyPress(3, 5);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mDirDownKey.setSelected(false);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyRelease();
                        }
                        break;
                }
                return true;
            }
        });

        mDirLeftKey = findViewById(R.id.ids_ptz_dir_left);
        mDirLeftKey.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDirLeftKey.setSelected(true);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyPress(0, 5);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mDirLeftKey.setSelected(false);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyRelease();
                        }
                        break;
                }
                return true;
            }
        });

        mDirRightKey = findViewById(R.id.ids_ptz_dir_right);
        mDirRightKey.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDirRightKey.setSelected(true);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyPress(2, 5);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mDirRightKey.setSelected(false);
                        if (mDirKeyListener != null) {
                            mDirKeyListener.onDirKeyRelease();
                        }
                        break;
                }
                return true;
            }
        });

        mDragView = findViewById(R.id.ids_drag_view);
        mCtrlRootView = findViewById(R.id.direction_ctrl_root_view);
        mCtrlRootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The touch must fall within 0.4 of the radius from (mRadius, mRadius).
                        // With mRadius 100, a touch at (130, 120) is 36 px away and starts a drag,
                        // while one at (150, 100) does not.
                        float deltaX = x - mRadius;
                        float deltaY = y - mRadius;
                        double distance = Math.sqrt((deltaX * deltaX + deltaY * deltaY));

                        isValidTouch = distance < mRadius * 0.4f;
                        if (isValidTouch) {
                            mDragView.setVisibility(View.VISIBLE);
                            showDragViewAtLocation(x, y);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Returning here skips the knob update for gestures that began outside the
                        // center zone.
                        if (!isValidTouch) {
                            return true;
                        }
                        showDragViewAtLocation(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Runs for every up or cancel, so onOmnDragEnd fires even when the gesture
                        // never started a drag.
                        isValidTouch = false;
                        mDragView.setVisibility(View.GONE);
                        if (mOmniDragListener != null) {
                            mOmniDragListener.onOmnDragEnd();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        //获取按键根布局的宽高
        mCtrlRootView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // These sizes come from an UNSPECIFIED measure at construction, before any layout pass, so
        // they reflect the layout's own dimensions rather than how the parent later sizes this
        // view.
        mViewWidth = mCtrlRootView.getMeasuredWidth();
        mViewHeight = mCtrlRootView.getMeasuredHeight();
        mRadius = mViewWidth >> 1;
        Logger.d(TAG, "measure mViewWidth: " + mViewWidth + " mViewHeight:" + mViewHeight);

        //获取拖拽View的宽高
        mDragView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mDragViewWidth = mDragView.getMeasuredWidth();
        mDragViewHeight = mDragView.getMeasuredHeight();
        Logger.d(TAG, "measure mDragViewWidth: " + mDragViewWidth + " mDragViewHeight:" + mDragViewHeight);
        mDragRadius = mDragViewWidth >> 1;

    }

    /**
     * Clamps the touch to the knob's allowed circle and moves the knob there by translation,
     * offset by mDragRadius so the point marks its center. If more than 1000 ms have passed since
     * the last send, it also reports speeds, computed from the unclamped touch point that
     * getPanTiltSpeed bounds itself. Moves inside that window only move the knob.
     */
    private void showDragViewAtLocation(float x, float y) {
        Point coordinates = getCoordinates(x, y);
        int dragViewX = coordinates.x - mDragRadius;
        int dragViewY = coordinates.y - mDragRadius;
        mDragView.setTranslationX(dragViewX);
        mDragView.setTranslationY(dragViewY);

        //发送控制命令
        if (SystemClock.elapsedRealtime() - mLastSendMsgTs > 1000) {
            Pair<Float, Float> panTiltSpeed = getPanTiltSpeed(x, y);
            if (mOmniDragListener != null) {
                mOmniDragListener.onOmnDragStart(panTiltSpeed.first, panTiltSpeed.second);
            }
            mLastSendMsgTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Maps the offset from the center to [-1, 1] on each axis, with right and up positive because
     * screen y grows downward. With mRadius 100, a touch at (150, 20) gives pan 0.5 and tilt 0.8,
     * and x 250 gives 1.5, which is clamped to 1.
     */
    private Pair<Float, Float> getPanTiltSpeed(float x, float y) {
        float panSpeed = (x - mRadius) / mRadius;
        if (panSpeed > 1.0f) {
            panSpeed = 1.0f;
        } else if (panSpeed < -1) {
            panSpeed = -1;
        }


        float tiltSpeed = (mRadius - y) / mRadius;
        if (tiltSpeed > 1.0f) {
            tiltSpeed = 1.0f;
        } else if (tiltSpeed < -1) {
            tiltSpeed = -1;
        }

        return new Pair<>(panSpeed, tiltSpeed);
    }

    /**
     * Returns mMaxSpeedLevel at or beyond the radius. Inside it, distance is scaled by the full
     * width, so results stay below half the maximum: with max 10, width 200 and distance 50, the
     * result is 2.5, truncated to 2.
     */
    private int getSpeedLevel(float x, float y) {
        float originX = mRadius;
        double deltaX = x - originX;
        double deltaY = y - originX;
        double distance = Math.sqrt((deltaX * deltaX + deltaY * deltaY));
        if (distance >= mRadius) {
            return mMaxSpeedLevel;
        } else {
            return (int) (mMaxSpeedLevel * distance / mViewWidth);
        }
    }

    /**
     * Buckets the touch angle into the DirKeyListener codes; positive angles point below center
     * because screen y grows downward. From 0 to 45 and above -45 is right (2), over 45 to 135 is
     * down (3), beyond 135 either way is left (0), and the rest, including exactly -45 and -135,
     * is up (1). A touch straight above the center gives -90, so 1.
     */
    private int getDirection(float x, float y) {
        float originX = mRadius;
        double angle = Math.toDegrees(Math.atan2(y - originX, x - originX));

        if ((angle <= 45 && angle >= 0) || (angle < 0 && angle > -45)) {
            return 2;
        } else if (angle > 45 && angle <= 135) {
            return 3;
        } else if ((angle > 135 && angle <= 180) || (angle < -135 && angle >= -180)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Keeps the knob center within centX minus mDragRadius of the root center. Points inside that
     * limit are returned truncated, and points outside are projected onto the circle along the
     * same angle. With a 200 by 200 root and a 40 px knob the limit is 80, so (250, 100) becomes
     * (180, 100).
     */
    private Point getCoordinates(float x, float y) {
        int centX = mViewWidth >> 1;
        int centY = mViewHeight >> 1;
        int radius = centX - mDragRadius;

        double deltaX = x - centX;
        double deltaY = y - centY;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        if (distance <= radius) {
            return new Point((int) x, (int) y);
        }
        double arc = Math.atan2(deltaY, deltaX);
        double newX = centX + radius * Math.cos(arc);
        double newY = centY + radius * Math.sin(arc);
        return new Point((int) newX, (int) newY);
    }

    public void setDirKeyListener(DirKeyListener dirKeyListener) {
        this.mDirKeyListener = dirKeyListener;
    }

    public void setOmniDragListener(OmniDragListener omniDragListener) {
        mOmniDragListener = omniDragListener;
    }

    public interface DirKeyListener {
        /**
         * 方向按下
         *
         * @param direction 方向: 0 左, 1 上, 2 右, 3 下
         * @param speed     速度
         */
        void onDirKeyPress(int direction, int speed);

        /**
         * 方向松开
         */
        void onDirKeyRelease();
    }

    /**
     * onOmnDragStart repeats during a drag, at most once per second, with both speeds in [-1, 1];
     * onOmnDragEnd follows each up or cancel on the pad.
     */
    public interface OmniDragListener {
        void onOmnDragStart(float panSpeed, float tiltSpeed);

        void onOmnDragEnd();
    }
}
