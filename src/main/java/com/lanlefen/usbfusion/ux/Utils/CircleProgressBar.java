/*
 * Draws a circular progress ring: a green arc running clockwise from the top for progress/max of a
 * full turn, a translucent arc for the rest, a dot at the start point and a thumb drawable at the
 * arc's end. onMeasure fixes the shared geometry (centre, radius, stroke width, arc rectangle),
 * which onDraw and the touch hit test both read. When dragging is enabled, a touch on the ring
 * becomes an angle in calDegreeByPosition, then a progress value (angle / 360 * max). Every setter
 * clamps progress to [0, max] through checkProgress and calls invalidate, so onDraw repaints from
 * the new value.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;

public class CircleProgressBar extends View {

    private static final String TAG = "CircleProgressBar";
    private static final int ARC_FULL_DEGREE = 360;
    private int width = 0;
    private int height = 0;

    private float max = 100;
    private float progress = 0;
    private boolean draggingEnabled = false;
    private int circleRadius;

    private Drawable mThumb;

    private Paint progressPaint;  // 进度画笔
    private Paint textPaint;      // 文本画笔
    private Paint thumbPaint;     // 缩略图画笔
    private Rect textBounds = new Rect(); // 文本边界框

    private int centerX;
    private int centerY;
    private int STROKE_WIDTH;
    private RectF circleRectF;

    /**
     * Set true by a press that lands on the ring, and false on ACTION_UP or when a move leaves the
     * ring; ACTION_MOVE only changes progress while it is true.
     */
    private boolean isDragging = true;

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue4));
        textPaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);

        mThumb = getContext().getDrawable(R.drawable.round);
    }

    /*
           1. 获取宽度
           2. 获取高度
           3. 获取圆心
           4. 半径
           5. 矩形
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LogUtils.dTag(TAG, "onMeasure widthMeasureSpec " + widthMeasureSpec
                + " heightMeasureSpec " + heightMeasureSpec + " getWidth "
                + MeasureSpec.getSize(widthMeasureSpec) + " getHeight "
                + MeasureSpec.getSize(heightMeasureSpec)
                + " width " + width + " height " + height);


        // The block runs only while width or height is 0, and it sets both to 50dp, so the
        // geometry is computed on the first measure pass and later passes leave it unchanged;
        // super.onMeasure still sets the view's real measured size from the specs.
        if (0 == width || 0 == height) {
            this.width = SizeUtils.dp2px(50);
            this.height = SizeUtils.dp2px(50);

            circleRadius = (SizeUtils.dp2px(42) / 2);
            // STROKE_WIDTH is assigned inside this expression: radius = 42dp / 2 - 1dp = 20dp, so
            // with the centre at (25dp, 25dp) the arc rectangle spans 5dp to 45dp on both axes.
            circleRadius -= (STROKE_WIDTH = SizeUtils.dp2px(1));

            centerX = width / 2;
            centerY = height / 2;

            // 创建一个矩形用于绘制进度圆弧
            circleRectF = new RectF();
            circleRectF.left = centerX - circleRadius;
            circleRectF.top = centerY - circleRadius;
            circleRectF.right = centerX + circleRadius;
            circleRectF.bottom = centerY + circleRadius;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 计算圆弧的扫过角度，基于当前进度
        float sweepAngle = (progress / max) * ARC_FULL_DEGREE;
        float leftAngle = 360 - sweepAngle;

        progressPaint.setColor(Color.parseColor("#08c762"));
        progressPaint.setStrokeWidth(0);
        progressPaint.setStyle(Paint.Style.FILL);

        // 绘制进度起点的圆点
        float startRads = (float) -Math.PI;
        float circle_x = centerX - circleRadius * (float) Math.sin(startRads);
        float circle_y = centerY + circleRadius * (float) Math.cos(startRads);
        canvas.drawCircle(circle_x, circle_y, STROKE_WIDTH / 2, progressPaint);

        progressPaint.setStrokeWidth(STROKE_WIDTH);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.parseColor("#08c762"));
        // A start of -90 degrees is twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(circleRectF, -90, sweepAngle, false, progressPaint);

        int alpha_width = SizeUtils.dp2px(1);
        progressPaint.setStrokeWidth(alpha_width);
        progressPaint.setColor(Color.parseColor("#80f8f8f8"));
        // 绘制剩余进度部分的圆弧
        canvas.drawArc(circleRectF, -90 + sweepAngle, leftAngle, false, progressPaint);

        // 绘制拖动的缩略图（thumb）
        float toRads = (float) (((sweepAngle + 180) / 180) * Math.PI);
        float thumbX = centerX - circleRadius * (float) Math.sin(toRads);
        float thumbY = centerY + circleRadius * (float) Math.cos(toRads);

        if (null != mThumb) {
            // Moving the canvas origin to the thumb point lets the fixed bounds of -13..13 pixels
            // centre a 26-pixel drawable on it.
            canvas.translate(thumbX, thumbY);
            mThumb.setBounds(-13, -13, 13, 13);
            mThumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /** 如果是禁止拖动，则直接处理父类事件 */
        if (!draggingEnabled) return super.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press that lands on the ring jumps straight to that angle; for example a touch
                // to the right of the centre gives 90 degrees, which is 25 when max is 100.
                if (checkOnArc(x, y)) {
                    float angle = calDegreeByPosition(x, y);
                    setProgressSync(angle / 360 * max);
                    isDragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    if (checkOnArc(x, y)) {
                        float angle = calDegreeByPosition(x, y);
                        setProgressSync(angle / 360 * max);
                    } else {
                        // Leaving the ring ends the drag; moves are then ignored until a new press
                        // lands on the ring.
                        isDragging = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
        }
        // Returning true for every event while dragging is enabled keeps the move and up events of
        // the gesture coming to this view.
        return true;
    }

    private float calDistance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * checkOnArc
     *
     * @return true if {@param x} {@param y} are on the arc
     */
    private boolean checkOnArc(float x, float y) {
        // Accepts touches whose distance from the centre is within five stroke widths of the
        // radius; with a 1dp stroke and a 20dp radius that is strictly between 15dp and 25dp.
        float distance = calDistance(x, y, centerX, centerY);
        float angle = calDegreeByPosition(x, y);
        return ((distance > circleRadius - STROKE_WIDTH * 5 && distance < circleRadius + STROKE_WIDTH * 5) && ((angle >= -8 && angle <= 8 + 360)));
    }

    /**
     * calDegreeByPosition
     *
     * @return angle from 0 to 360 by the {@param x} {@param y}
     */
    private float calDegreeByPosition(float x, float y) {
        // The result is measured clockwise from the top, where the arc starts: 0 straight above
        // the centre, 90 to the right, 180 below and 270 to the left.
        // When y == centerY, the division gives an infinity and atan returns ±90.
        float angle = (float) (Math.atan((centerX - x) * 1.0f / (y - centerY)) / Math.PI * 180);
        // atan only covers half a turn, so points above the centre get 180 added and lower-right
        // points get 360 to turn a negative angle positive. Example: a point 45 degrees
        // below-right gives -45, then 315, then (315 + 180) % 360 = 135.
        if (y < centerY) {
            angle += 180;
        } else if (y > centerY && x > centerX) {
            angle += 360;
        }
        angle = (angle + 180) % 360;
        return angle;
    }

    /**
     * The current progress is clamped to the new max.
     */
    public void setMax(int max) {
        // Narrowing max also pulls an existing progress down into the new range before redrawing.
        this.max = max;
        this.progress = checkProgress(this.progress);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = checkProgress(progress);
        invalidate(); // 重新绘制视图
    }

    /**
     * Same body as setProgress; the touch handler uses this one.
     */
    public void setProgressSync(float progress) {
        this.progress = checkProgress(progress);
        invalidate();
    }

    /**
     * Examples with max 100: 120 becomes 100, -5 becomes 0, 40 stays 40.
     */
    private float checkProgress(float value) {
        if (value < 0) return 0;
        if (value > max) return max;
        return value;
    }

    public void setDraggingEnabled(boolean enabled) {
        // Until this is set to true, onTouchEvent hands every event to the plain View handling and
        // progress cannot be dragged.
        draggingEnabled = enabled;
    }


}
