/*
 * Draws a square ring inside the padding, inset by half the stroke width so the stroke is not cut
 * off at the edges. The ring uses the background paint, and the progress paint draws an arc over
 * it. Every setter only stores the value and invalidates, so the view redraws from these fields in
 * onDraw.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage: the whole ring in the background colour, and an arc clockwise from
 * the top covering percentage / 100 of it in the progress colour. Values outside 0..100 are drawn
 * as 0 or 100.
 */
public class CirclePercentView extends View {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mPercentage;

    public CirclePercentView(Context context) {
        this(context, null);
    }

    public CirclePercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setColor(Color.GRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.WHITE);
        // The default stroke is 2 dp, rounded to whole pixels.
        setStrokeWidth(Math.round(2 * context.getResources().getDisplayMetrics().density));
    }

    public void setStrokeWidth(int width) {
        mBgPaint.setStrokeWidth(width);
        mProgressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBgColor(int color) {
        mBgPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setPercentage(float percentage) {
        mPercentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the background paint's width is read for the inset; setStrokeWidth keeps both
        // paints the same width.
        float half = mBgPaint.getStrokeWidth() / 2f;
        float left = getPaddingLeft() + half;
        float top = getPaddingTop() + half;
        // For example, a 100×100 view with no padding and a 4 px stroke: half = 2 and size = 100 −
        // 4 = 96, so the oval spans 2 to 98.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * half;
        if (size <= 0) {
            return;
        }
        mOval.set(left, top, left + size, top + size);
        canvas.drawOval(mOval, mBgPaint);
        // A clamped 25 gives a 90° sweep. Starting at −90° (12 o'clock), it ends at 3 o'clock.
        float sweep = 360f * Math.max(0f, Math.min(100f, mPercentage)) / 100f;
        // For 0 or less, only the background ring is drawn.
        if (sweep > 0) {
            canvas.drawArc(mOval, -90, sweep, false, mProgressPaint);
        }
    }
}
