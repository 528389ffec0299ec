/*
 * Clips the children, and optionally the whole view, to shapes held in an RCHelper, and refuses
 * touches that go down outside that helper's area region. The helper holds the state every method
 * shares. The constructor fills it from the attributes, onSizeChanged resizes it, the setters
 * change it, and drawing and touch dispatch read it. setChecked refreshes the drawable state,
 * onCreateDrawableState adds state_checked to it, and drawableStateChanged hands the result back
 * to the helper.
 */
package com.lanlefen.usbfusion.ux.Utils.RcWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose children are clipped to rounded corners (or a circle) with an optional
 * stroke, as set by the RCAttrs attributes or the setters. A touch that goes down outside the
 * rounded shape is not taken. Being Checkable, it adds the checked state to its drawable state,
 * so a stroke colour list can follow it.
 */
public class RCRelativeLayout extends RelativeLayout implements Checkable, RCAttrs {

    private final RCHelper mRCHelper = new RCHelper();

    public RCRelativeLayout(Context context) {
        this(context, null);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRCHelper.initAttrs(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRCHelper.onSizeChanged(this, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn into an offscreen layer bounded by mLayer. Whatever onClipDraw
        // then draws combines with their pixels there, before restore composites the layer back.
        canvas.saveLayer(mRCHelper.mLayer, null);
        super.dispatchDraw(canvas);
        mRCHelper.onClipDraw(canvas);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // With mClipBackground set, everything the view draws, background included, is clipped to
        // mClipPath. Otherwise only the dispatchDraw layer applies, and it covers just the
        // children.
        if (mRCHelper.mClipBackground) {
            canvas.save();
            canvas.clipPath(mRCHelper.mClipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered here, so
        // nothing inside reacts to a touch that began outside the region. setPressed(false) drops
        // any pressed state.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !mRCHelper.mAreaRegion.contains((int) ev.getX(), (int) ev.getY())) {
            setPressed(false);
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The super constructor may get here before mRCHelper is assigned.
        if (mRCHelper != null) {
            mRCHelper.drawableStateChanged(this);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes state_checked into the
        // existing array rather than growing it.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(state, new int[]{android.R.attr.state_checked});
        }
        return state;
    }

    @Override
    public void setClipBackground(boolean clipBackground) {
        mRCHelper.mClipBackground = clipBackground;
        invalidate();
    }

    @Override
    public void setRadius(int radius) {
        // Every radii entry gets the same value. refreshRegion then lets the helper rebuild from
        // the new radii before the redraw.
        for (int i = 0; i < mRCHelper.radii.length; i++) {
            mRCHelper.radii[i] = radius;
        }
        mRCHelper.refreshRegion(this);
        invalidate();
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        mRCHelper.mStrokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        mRCHelper.mStrokeColor = strokeColor;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the state and notifies the listener. The refresh comes
        // first, so the listener already sees the new drawable state.
        if (mRCHelper.mChecked != checked) {
            mRCHelper.mChecked = checked;
            refreshDrawableState();
            if (mRCHelper.mOnCheckedChangeListener != null) {
                mRCHelper.mOnCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        // onCreateDrawableState also calls this from the super constructor, before mRCHelper is
        // assigned, so a null helper reads as unchecked.
        return mRCHelper != null && mRCHelper.mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mRCHelper.mChecked);
    }
}
