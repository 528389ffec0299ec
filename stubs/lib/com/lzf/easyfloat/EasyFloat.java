/*
 * Stands in for EasyFloat of EasyFloat 2.x (com.lzf.easyfloat), which no registry reachable here
 * serves. Written from this app's call sites: only the members it calls. Only floats inside an
 * activity (no system-wide window).
 */
package com.lzf.easyfloat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draggable floating views laid over an activity's content, each kept under a tag. A float is
 * built with with(activity)...show() and then shown, hidden or dismissed by its tag.
 */
public final class EasyFloat {

    private static final Map<String, FloatLayout> sFloats = new HashMap<>();

    private EasyFloat() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void show(String tag) {
        FloatLayout floatLayout = sFloats.get(tag);
        if (floatLayout != null) {
            floatLayout.setVisibility(View.VISIBLE);
            if (floatLayout.callbacks != null) {
                floatLayout.callbacks.show(floatLayout);
            }
        }
    }

    public static void hide(String tag) {
        FloatLayout floatLayout = sFloats.get(tag);
        if (floatLayout != null) {
            floatLayout.setVisibility(View.GONE);
            if (floatLayout.callbacks != null) {
                floatLayout.callbacks.hide(floatLayout);
            }
        }
    }

    public static void dismiss(String tag) {
        FloatLayout floatLayout = sFloats.remove(tag);
        if (floatLayout != null) {
            // The float is removed at once, with no exit animation, unlike EasyFloat, whose
            // default animator animates a float out before removing it.
            if (floatLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatLayout.getParent()).removeView(floatLayout);
            }
            if (floatLayout.callbacks != null) {
                floatLayout.callbacks.dismiss();
            }
        }
    }

    public static boolean isShow(String tag) {
        FloatLayout floatLayout = sFloats.get(tag);
        return floatLayout != null && floatLayout.getVisibility() == View.VISIBLE;
    }

    public static final class Builder {
        private final Context mContext;
        private int mLayoutId;
        private OnInvokeView mInvokeView;
        private boolean mHasLocation;
        private int mX;
        private int mY;
        private int mGravity = Gravity.TOP | Gravity.START;
        private int mOffsetX;
        private int mOffsetY;
        private int mLeftBorder = Integer.MIN_VALUE;
        private int mTopBorder = Integer.MIN_VALUE;
        private int mRightBorder = Integer.MAX_VALUE;
        private int mBottomBorder = Integer.MAX_VALUE;
        private String mTag;
        private OnFloatCallbacks mCallbacks;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setLayout(@LayoutRes int layoutId, OnInvokeView invokeView) {
            mLayoutId = layoutId;
            mInvokeView = invokeView;
            return this;
        }

        /**
         * Starting position of the float's top-left corner in the content view; wins over setGravity.
         */
        public Builder setLocation(int x, int y) {
            mHasLocation = true;
            mX = x;
            mY = y;
            return this;
        }

        /**
         * Starting position by alignment in the content view, moved by the offsets.
         */
        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            mGravity = gravity;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
            return this;
        }

        /**
         * Limits for the float's edges while it is dragged, in content view coordinates.
         */
        public Builder setBorder(int left, int top, int right, int bottom) {
            mLeftBorder = left;
            mTopBorder = top;
            mRightBorder = right;
            mBottomBorder = bottom;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        /**
         * Inflates the layout over the activity's content and shows it. Creation fails when the
         * context is not an activity or a live float already has this tag.
         */
        public void show() {
            if (!(mContext instanceof Activity)) {
                created(false, "EasyFloat needs an activity context", null);
                return;
            }
            Activity activity = (Activity) mContext;
            FloatLayout existing = sFloats.get(mTag);
            if (existing != null) {
                if (!existing.activity.isFinishing() && !existing.activity.isDestroyed()) {
                    created(false, "a float with tag " + mTag + " already exists", null);
                    return;
                }
                sFloats.remove(mTag);
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            final FloatLayout floatLayout = new FloatLayout(activity, this);
            View view = LayoutInflater.from(activity).inflate(mLayoutId, floatLayout, false);
            floatLayout.addView(view);
            content.addView(floatLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
            sFloats.put(mTag, floatLayout);
            if (mInvokeView != null) {
                mInvokeView.invoke(view);
            }
            floatLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View parent = (View) floatLayout.getParent();
                    if (parent == null || parent.getWidth() == 0) {
                        return;
                    }
                    floatLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    floatLayout.placeAtStart(parent.getWidth(), parent.getHeight());
                }
            });
            created(true, null, floatLayout);
        }

        private void created(boolean isCreated, String msg, View view) {
            if (mCallbacks != null) {
                mCallbacks.createdResult(isCreated, msg, view);
            }
        }
    }

    /**
     * Root of one float: positioned by its margins in the content view, dragged once a touch moves
     * past the touch slop (shorter touches reach the children as taps).
     */
    @SuppressLint("ViewConstructor")
    private static final class FloatLayout extends FrameLayout {
        final Activity activity;
        final OnFloatCallbacks callbacks;
        private final Builder mConfig;
        private final int mTouchSlop;
        private float mDownRawX;
        private float mDownRawY;
        private int mDownLeft;
        private int mDownTop;
        private boolean mDragging;

        FloatLayout(Activity activity, Builder config) {
            super(activity);
            this.activity = activity;
            this.callbacks = config.mCallbacks;
            mConfig = config;
            mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        void placeAtStart(int parentWidth, int parentHeight) {
            int x;
            int y;
            if (mConfig.mHasLocation) {
                x = mConfig.mX;
                y = mConfig.mY;
            } else {
                int gravity = Gravity.getAbsoluteGravity(mConfig.mGravity, getLayoutDirection());
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.RIGHT:
                        x = parentWidth - getWidth();
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        x = (parentWidth - getWidth()) / 2;
                        break;
                    default:
                        x = 0;
                        break;
                }
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.BOTTOM:
                        y = parentHeight - getHeight();
                        break;
                    case Gravity.CENTER_VERTICAL:
                        y = (parentHeight - getHeight()) / 2;
                        break;
                    default:
                        y = 0;
                        break;
                }
                x += mConfig.mOffsetX;
                y += mConfig.mOffsetY;
            }
            moveTo(x, y);
        }

        private void moveTo(int x, int y) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.leftMargin = x;
            lp.topMargin = y;
            setLayoutParams(lp);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (callbacks != null) {
                callbacks.touchEvent(this, event);
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return handleDrag(event);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            handleDrag(event);
            return true;
        }

        /**
         * Returns whether the float is being dragged.
         */
        private boolean handleDrag(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = event.getRawX();
                    mDownRawY = event.getRawY();
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    mDownLeft = lp.leftMargin;
                    mDownTop = lp.topMargin;
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownRawX;
                    float dy = event.getRawY() - mDownRawY;
                    if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                        mDragging = true;
                    }
                    if (mDragging) {
                        int x = clamp(Math.round(mDownLeft + dx), mConfig.mLeftBorder, mConfig.mRightBorder - getWidth());
                        int y = clamp(Math.round(mDownTop + dy), mConfig.mTopBorder, mConfig.mBottomBorder - getHeight());
                        moveTo(x, y);
                        if (callbacks != null) {
                            callbacks.drag(this, event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        mDragging = false;
                        if (callbacks != null) {
                            callbacks.dragEnd(this);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return mDragging;
        }

        /**
         * The lower limit wins when the limits cross.
         */
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(value, max));
        }
    }
}
