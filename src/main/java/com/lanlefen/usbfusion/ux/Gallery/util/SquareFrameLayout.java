package com.lanlefen.usbfusion.ux.Gallery.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Measures its height from the incoming width spec's size scaled by 0.5625, the same 16:9 factor
 * GlideEngine uses, in the width spec's mode.
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Math.round(MeasureSpec.getSize(widthMeasureSpec) * 0.5625f), MeasureSpec.getMode(widthMeasureSpec)));
    }


}
