/*
 * Measures like a FrameLayout, but inside a box shrunk to the set ratio. Padding is removed before
 * the ratio is applied and added back, and the padded size is then forced with EXACTLY specs. The
 * measure-spec mode is not checked, so AT_MOST and EXACTLY sizes are both taken as the space
 * available. When either inner size is 0 or less, for example under an unspecified spec of size 0,
 * the specs pass through unchanged.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a width:height ratio. It takes the largest size with that ratio that
 * fits the space it is given; with no ratio set (0) it measures like a FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {

    /**
     * 0 means no ratio; setAspectRatio rejects negative values.
     */
    private float mAspectRatio = 0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * width / height, e.g. 16 / 9f.
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException("aspect ratio must not be negative: " + aspectRatio);
        }
        // Skips the relayout when the ratio is unchanged.
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatio > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            if (width > 0 && height > 0) {
                // The dimension that would overflow is the one reduced. For example, 1000×400 at
                // 16/9: 400 × 1.78 ≈ 711 < 1000, so the width becomes 711. For 400×400, 400 > 711
                // is false, so the height becomes round(400 / 1.78) = 225.
                if (width > height * mAspectRatio) {
                    width = Math.round(height * mAspectRatio);
                } else {
                    height = Math.round(width / mAspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
