/*
 * The menu is revealed by scrolling this view's content. scrollX 0 is closed, and mMenuWidth, the
 * summed width of the menu children from onMeasure, is fully open. onLayout puts the children in
 * one row, so the menu sits past the measured width. onInterceptTouchEvent watches gestures meant
 * for the children and takes over once a move is clearly horizontal. onTouchEvent then scrolls
 * with the finger and, on release, hands off to smoothTo. All touch methods share the down
 * position, mLastX, mDragging and the one mAnimator, and setOpen keeps mOpen and the listener in
 * step.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * List row with a menu hidden behind its right edge. The first child is the content and fills the
 * row; the other children are the menu items, laid out side by side to the right of it. Dragging
 * the row to the left reveals the menu; on release it opens fully when dragged past 30% of the
 * menu width (or flung left) and closes otherwise. A tap on the content of an open row closes it
 * instead of clicking. The listener hears each change between open and closed.
 */
public class SwipeMenuLayout extends ViewGroup {

    public interface SwipeMenuStateListener {
        void menuStateChange(boolean open);
    }

    private static final long ANIM_DURATION = 200;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private boolean mSwipeEnable = true;
    private SwipeMenuStateListener mStateListener;
    /**
     * The state last reported to the listener. smoothTo sets it when its animation starts, not
     * when it ends.
     */
    private boolean mOpen;
    /**
     * Sum of the measured widths of the visible menu children; also the largest scrollX allowed.
     */
    private int mMenuWidth;
    private float mDownX, mDownY, mLastX;
    private long mDownTime;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * A disabled row closes at once and ignores drags.
     */
    public void setSwipeEnable(boolean enable) {
        mSwipeEnable = enable;
        if (!enable) {
            quickClose();
        }
    }

    public void setSwipeMenuStateListener(SwipeMenuStateListener listener) {
        mStateListener = listener;
    }

    /**
     * Closes without animation.
     */
    public void quickClose() {
        // Cancelling first stops a running animation from scrolling the row again after the jump
        // to 0.
        cancelAnimation();
        scrollTo(0, 0);
        setOpen(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        mMenuWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                // The content is measured against the parent's specs. If it is GONE, height stays
                // 0 and so do the menu items.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
            } else {
                // Menu items take the content's height.
                LayoutParams lp = child.getLayoutParams();
                // Against an unspecified parent spec, a fixed lp.width such as 80px is used
                // exactly, and wrap_content lets the item pick its own width.
                int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                mMenuWidth += child.getMeasuredWidth();
            }
        }
        // Only the content's width counts, so the menu stays outside the view's bounds until
        // scrolled in.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Keeps an open row valid when the menu narrows. Scrolled to 200 with a new menu width of
        // 120, it moves to 120.
        if (getScrollX() > mMenuWidth) {
            scrollTo(mMenuWidth, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDownTime = ev.getEventTime();
                mDragging = false;
                // A new touch halts any running open or close animation where it stands.
                cancelAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting sends ACTION_CANCEL to the child and routes the rest of the gesture
                // to onTouchEvent. With a slop of 8, a move of 20 across and 5 down starts a drag.
                if (canSwipe() && Math.abs(ev.getX() - mDownX) > mTouchSlop
                        && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the visible part of the content of an open row only closes it.
                if (getScrollX() > 0 && ev.getX() < getWidth() - getScrollX()) {
                    smoothTo(false);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDownTime = ev.getEventTime();
                // Reached when no child took the down. A row that cannot swipe declines it and
                // gets no more of the gesture.
                return canSwipe();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canSwipe() && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev);
                }
                if (mDragging) {
                    // The finger's step since the last event moves the content the opposite way. A
                    // 10px move left raises scrollX by 10, kept within 0..mMenuWidth.
                    int scrollX = Math.round(getScrollX() + mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(mMenuWidth, scrollX)), 0);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // At least 1 ms, so a zero-length gesture cannot divide by zero.
                    long time = Math.max(1, ev.getEventTime() - mDownTime);
                    // Pixels per second over the whole gesture, positive for a net move left;
                    // 150px in 100 ms gives 1500. With a minimum fling velocity of 50 the
                    // threshold is 500. Below that, a menu 200 wide opens only past scrollX 60.
                    float velocity = (mDownX - ev.getX()) * 1000f / time;
                    // A fast fling decides by its direction, a slow drag by how far it went.
                    boolean open = Math.abs(velocity) > mMinFlingVelocity * 10
                            ? velocity > 0 : getScrollX() > mMenuWidth * 0.3f;
                    smoothTo(open);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private boolean canSwipe() {
        return mSwipeEnable && mMenuWidth > 0;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        // mLastX restarts here, so the content does not jump by the slop already travelled. The
        // parent is then told not to intercept during the drag.
        mLastX = ev.getX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void smoothTo(final boolean open) {
        cancelAnimation();
        // Starting from the current scroll means a release mid-drag animates only the remaining
        // distance.
        mAnimator = ValueAnimator.ofInt(getScrollX(), open ? mMenuWidth : 0);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        mAnimator.start();
        // The listener hears the target state at once, while the animation is still running.
        setOpen(open);
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void setOpen(boolean open) {
        if (mOpen != open) {
            mOpen = open;
            if (mStateListener != null) {
                mStateListener.menuStateChange(open);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached row is reset to closed without animation, which also cancels any animator
        // still scrolling it.
        quickClose();
        super.onDetachedFromWindow();
    }
}
