/*
 * Keeps the clip and stroke state in an RCHelper and reads and writes that helper's fields
 * directly. onSizeChanged passes the new size to the helper. onDraw draws the image into a layer
 * bounded by mLayer and lets the helper draw over it before the layer is restored. draw also clips
 * the whole view, including its background, to mClipPath when clipping is enabled. Setters write
 * helper fields and invalidate; setRadius also calls refreshRegion, and the ColorStateList setter
 * calls drawableStateChanged so the colour for the current state is chosen.
 */
package com.lanlefen.usbfusion.ux.Utils.RcWidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView clipped to rounded corners (or a circle) with an optional stroke, through RCHelper.
 * The stroke colour may be a colour state list that follows the view's state.
 */
public class RCImageView extends ImageView implements RCAttrs {

    private final RCHelper mRCHelper = new RCHelper();

    public RCImageView(Context context) {
        this(context, null);
    }

    public RCImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RCImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRCHelper.initAttrs(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRCHelper.onSizeChanged(this, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onClipDraw works on the image pixels in this layer before restore merges the layer onto
        // the canvas.
        canvas.saveLayer(mRCHelper.mLayer, null);
        super.onDraw(canvas);
        mRCHelper.onClipDraw(canvas);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // Wrapping the whole draw in the clip also cuts the background and foreground. save and
        // restore keep the clip from affecting later drawing.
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
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The super constructor may get here before mRCHelper is assigned.
        if (mRCHelper != null) {
            mRCHelper.drawableStateChanged(this);
        }
    }

    @Override
    public void setClipBackground(boolean clipBackground) {
        mRCHelper.mClipBackground = clipBackground;
        invalidate();
    }

    @Override
    public void setRadius(int radius) {
        // Every entry of radii gets the same value, so all corners match. refreshRegion is then
        // given the view to act on the new radii.
        for (int i = 0; i < mRCHelper.radii.length; i++) {
            mRCHelper.radii[i] = radius;
        }
        mRCHelper.refreshRegion(this);
        invalidate();
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        // Only the field changes and the view is invalidated; no refreshRegion call follows.
        mRCHelper.mStrokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        mRCHelper.mStrokeColor = strokeColor;
        invalidate();
    }

    /**
     * The list's default colour is used until the view's state picks another one.
     */
    public void setStrokeColor(ColorStateList strokeColors) {
        mRCHelper.mStrokeColorStateList = strokeColors;
        // strokeColors must not be null. Its default colour is stored as both the current and the
        // fallback colour before the helper picks the colour for the view's present state.
        mRCHelper.mStrokeColor = strokeColors.getDefaultColor();
        mRCHelper.mDefaultStrokeColor = strokeColors.getDefaultColor();
        mRCHelper.drawableStateChanged(this);
        invalidate();
    }
}
