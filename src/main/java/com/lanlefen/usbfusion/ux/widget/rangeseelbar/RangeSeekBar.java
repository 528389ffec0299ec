package com.lanlefen.usbfusion.ux.widget.rangeseelbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Trim bar for a video: a track with two handles bounding the kept range, and a play position
 * line. Positions are fractions 0..1 of the video in the setters; the listener gets them as
 * percentages 0..100. Dragging a handle reports onRangeChanged on every move and onRangeEnd on
 * release. The handles stay at least the minimum length set by setRsbMin apart.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(float lowerRange, float upperRange, boolean isLowerDragged, boolean isUserDrag);

        void onRangeEnd(float lowerRange, float upperRange);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mThumbWidth;
    private final float mTrackHeight;

    private float mLower = 0f;
    private float mUpper = 1f;
    private float mSeek = 0f;
    private int mMinSeconds;
    private long mDuration;
    /**
     * 0 none, 1 lower handle, 2 upper handle
     */
    private int mDragging;
    private OnRangeChangedListener mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mThumbWidth = 12 * density;
        mTrackHeight = 32 * density;
        mTrackPaint.setColor(0x66FFFFFF);
        mRangePaint.setStyle(Paint.Style.STROKE);
        mRangePaint.setStrokeWidth(3 * density);
        mRangePaint.setColor(0xFF2F7BFF);
        mThumbPaint.setColor(0xFF2F7BFF);
        mSeekPaint.setColor(Color.WHITE);
        mSeekPaint.setStrokeWidth(2 * density);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Places both handles; start and end are fractions 0..1 of the video.
     */
    public void setRangePos(float start, float end) {
        mLower = clamp(start);
        mUpper = Math.max(mLower, clamp(end));
        invalidate();
    }

    /**
     * Places the play position, a fraction 0..1 of the video.
     */
    public void setSeekPos(float pos) {
        mSeek = clamp(pos);
        invalidate();
    }

    public void setSeekPosWithRangeStart() {
        setSeekPos(mLower);
    }

    /**
     * The video length in milliseconds, with the handle positions as in setRangePos.
     */
    public void setDuration(long duration, float start, float end) {
        mDuration = duration;
        setRangePos(start, end);
    }

    /**
     * The handles keep at least minSeconds of a video of duration milliseconds between them.
     */
    public void setRsbMin(int minSeconds, long duration) {
        mMinSeconds = minSeconds;
        mDuration = duration;
    }

    /**
     * The minimum distance between the handles as a fraction of the video.
     */
    private float minGap() {
        return mDuration > 0 ? Math.min(1f, mMinSeconds * 1000f / mDuration) : 0f;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private float trackLeft() {
        return getPaddingLeft() + mThumbWidth;
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbWidth);
    }

    private float toX(float fraction) {
        return trackLeft() + fraction * trackWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop() + Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - mTrackHeight) / 2);
        float bottom = Math.min(getHeight() - getPaddingBottom(), top + mTrackHeight);
        float lowerX = toX(mLower);
        float upperX = toX(mUpper);
        mRect.set(trackLeft(), top, trackLeft() + trackWidth(), bottom);
        canvas.drawRect(mRect, mTrackPaint);
        float half = mRangePaint.getStrokeWidth() / 2;
        canvas.drawLine(lowerX, top + half, upperX, top + half, mRangePaint);
        canvas.drawLine(lowerX, bottom - half, upperX, bottom - half, mRangePaint);
        mRect.set(lowerX - mThumbWidth, top, lowerX, bottom);
        canvas.drawRect(mRect, mThumbPaint);
        mRect.set(upperX, top, upperX + mThumbWidth, bottom);
        canvas.drawRect(mRect, mThumbPaint);
        float seekX = toX(mSeek);
        canvas.drawLine(seekX, top, seekX, bottom, mSeekPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float fraction = clamp((event.getX() - trackLeft()) / trackWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is taken; on a tie, the upper one when the touch is to its
                // right.
                float toLower = Math.abs(event.getX() - (toX(mLower) - mThumbWidth / 2));
                float toUpper = Math.abs(event.getX() - (toX(mUpper) + mThumbWidth / 2));
                if (Math.min(toLower, toUpper) > 2 * mThumbWidth) {
                    mDragging = 0;
                    return false;
                }
                mDragging = toLower < toUpper || (toLower == toUpper && fraction < mLower) ? 1 : 2;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging != 0) {
                    dragTo(fraction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging != 0) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        dragTo(fraction);
                    }
                    mDragging = 0;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (mListener != null) {
                        mListener.onRangeEnd(mLower * 100, mUpper * 100);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void dragTo(float fraction) {
        boolean lower = mDragging == 1;
        if (lower) {
            mLower = Math.max(0f, Math.min(fraction, mUpper - minGap()));
        } else {
            mUpper = Math.min(1f, Math.max(fraction, mLower + minGap()));
        }
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(mLower * 100, mUpper * 100, lower, true);
        }
    }
}
