/*
 * Keeps the crop frame in bitmap coordinates and converts to view coordinates only to draw and
 * hit-test, using the image rect from the ImageView matrix and a single scale taken from the
 * width. A touch down picks a mode from the corner handles or the frame interior. Moves then
 * either shift the frame by the drag converted to bitmap pixels or move one corner against the
 * fixed opposite corner. While a drag is active the parent is told not to intercept, and the
 * active mode also decides whether guideline setting 1 shows the thirds.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image with a crop frame over it. The frame is kept in bitmap pixels: offset() places it,
 * getActualCropRect() reads it, and the view maps it onto the image as shown (fit centre). Outside
 * the frame the image is dimmed. Dragging inside the frame moves it and dragging a corner resizes
 * it, always within the image and, with a fixed aspect ratio, at that ratio.
 * Guidelines (thirds) are drawn per setGuidelines: 0 never, 1 while touched, 2 always.
 */
public class CropImageView extends ImageView {

    /**
     * Touch modes: none, dragging the whole frame, or dragging one named corner while its opposite
     * corner stays put.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_LEFT_TOP = 2;
    private static final int MODE_RIGHT_TOP = 3;
    private static final int MODE_LEFT_BOTTOM = 4;
    private static final int MODE_RIGHT_BOTTOM = 5;

    private final Paint mSurroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes in view pixels from density: a 24dp handle reach on each axis, 16dp corner marks and a
     * 40dp minimum frame side.
     */
    private final float mHandleRadius;
    private final float mCornerLength;
    private final float mMinCropSize;

    /**
     * Crop frame in bitmap pixels.
     */
    private final RectF mCropRect = new RectF();
    /**
     * Set by offset() and never cleared, so after the first offset() a new bitmap keeps the frame
     * instead of being fully covered.
     */
    private boolean mCropRectSet;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private boolean mFixedAspectRatio;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    /**
     * The default 1 shows the thirds only during a drag.
     */
    private int mGuidelines = 1;
    private int mTouchMode = MODE_NONE;
    private final PointF mLastTouch = new PointF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mHandleRadius = 24 * density;
        mCornerLength = 16 * density;
        mMinCropSize = 40 * density;
        setScaleType(ScaleType.FIT_CENTER);
        mSurroundPaint.setColor(0xAA000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * density);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(4 * density);
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setColor(0xAAFFFFFF);
        mGuidelinePaint.setStrokeWidth(density);
    }

    /**
     * Without an earlier offset() the frame covers the whole new bitmap (at the fixed ratio, if
     * any); otherwise the frame stays where offset() put it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap gives 0 by 0, which stops drawing and touch handling through the
        // mBitmapWidth checks.
        mBitmapWidth = bm == null ? 0 : bm.getWidth();
        mBitmapHeight = bm == null ? 0 : bm.getHeight();
        if (!mCropRectSet) {
            mCropRect.set(0, 0, mBitmapWidth, mBitmapHeight);
            // E.g. a 1920x1080 bitmap with a fixed 1:1 ratio gets a 1080x1080 frame from x 420 to
            // 1500.
            applyAspectRatio();
        }
        invalidate();
    }

    /**
     * Places the frame at left/top with the given size, in bitmap pixels.
     */
    public void offset(float left, float top, float width, float height) {
        // Values are stored as given, without clamping to the bitmap or applying the aspect ratio.
        mCropRect.set(left, top, left + width, top + height);
        mCropRectSet = true;
        invalidate();
    }

    /**
     * The frame in bitmap pixels.
     */
    public RectF getActualCropRect() {
        // A copy, so callers cannot move the frame through it.
        return new RectF(mCropRect);
    }

    public void setFixedAspectRatio(boolean fixed) {
        mFixedAspectRatio = fixed;
        applyAspectRatio();
        invalidate();
    }

    /**
     * Width to height, e.g. 16 and 9. With a fixed ratio the frame is narrowed or shortened about
     * its centre to match.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        applyAspectRatio();
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    private void applyAspectRatio() {
        // Skipped when the ratio is free or the frame is empty, which also avoids dividing by a
        // zero height.
        if (!mFixedAspectRatio || mCropRect.isEmpty()) {
            return;
        }
        float ratio = (float) mAspectRatioX / mAspectRatioY;
        float width = mCropRect.width();
        float height = mCropRect.height();
        // Only shrinks: the longer side is cut to fit, e.g. 400x300 at 1:1 becomes 300x300 about
        // the same centre.
        if (width / height > ratio) {
            width = height * ratio;
        } else {
            height = width / ratio;
        }
        float cx = mCropRect.centerX();
        float cy = mCropRect.centerY();
        mCropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    /**
     * Where the bitmap is drawn, in view pixels.
     */
    private RectF getImageRect() {
        // Starts as the content area, so a missing or sizeless drawable still yields a usable
        // rect.
        RectF rect = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            rect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            // The image matrix maps the drawable bounds to where FIT_CENTER drew them; the padding
            // offset is added afterwards.
            getImageMatrix().mapRect(rect);
        }
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    private float getScale(RectF imageRect) {
        // Uses the width only, since FIT_CENTER scales both axes equally; with no bitmap it
        // returns 1 so the divisions by scale stay finite.
        return mBitmapWidth > 0 ? imageRect.width() / mBitmapWidth : 1f;
    }

    private RectF getCropRectInView() {
        RectF imageRect = getImageRect();
        float scale = getScale(imageRect);
        return new RectF(imageRect.left + mCropRect.left * scale, imageRect.top + mCropRect.top * scale,
                imageRect.left + mCropRect.right * scale, imageRect.top + mCropRect.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn over the image until there is a bitmap and a non-empty frame.
        if (mBitmapWidth <= 0 || mCropRect.isEmpty()) {
            return;
        }
        RectF image = getImageRect();
        RectF crop = getCropRectInView();
        // Four strips dim the image outside the frame: full-width bands above and below, then side
        // pieces only as tall as the frame, so no area is darkened twice.
        canvas.drawRect(image.left, image.top, image.right, crop.top, mSurroundPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mSurroundPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mSurroundPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mSurroundPaint);

        if (mGuidelines == 2 || (mGuidelines == 1 && mTouchMode != MODE_NONE)) {
            float thirdWidth = crop.width() / 3;
            float thirdHeight = crop.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(crop.left + thirdWidth * i, crop.top, crop.left + thirdWidth * i, crop.bottom, mGuidelinePaint);
                canvas.drawLine(crop.left, crop.top + thirdHeight * i, crop.right, crop.top + thirdHeight * i, mGuidelinePaint);
            }
        }

        canvas.drawRect(crop, mBorderPaint);
        // Corner marks shrink to half the shorter side on a small frame, so opposite marks never
        // cross.
        float len = Math.min(mCornerLength, Math.min(crop.width(), crop.height()) / 2);
        drawCorner(canvas, crop.left, crop.top, len, len);
        drawCorner(canvas, crop.right, crop.top, -len, len);
        drawCorner(canvas, crop.left, crop.bottom, len, -len);
        drawCorner(canvas, crop.right, crop.bottom, -len, -len);
    }

    private void drawCorner(Canvas canvas, float x, float y, float dx, float dy) {
        canvas.drawLine(x, y, x + dx, y, mCornerPaint);
        canvas.drawLine(x, y, x, y + dy, mCornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled views and views without a bitmap let the touch pass through.
        if (!isEnabled() || mBitmapWidth <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchMode = findTouchMode(event.getX(), event.getY());
                // A touch outside the frame and handles is not consumed, so the rest of the
                // gesture goes elsewhere.
                if (mTouchMode == MODE_NONE) {
                    return false;
                }
                mLastTouch.set(event.getX(), event.getY());
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the gesture once a drag has
                    // started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == MODE_MOVE) {
                    float scale = getScale(getImageRect());
                    // The finger delta is divided by scale to get bitmap pixels, e.g. a 30px drag
                    // at scale 0.5 moves the frame 60 bitmap pixels.
                    moveBy((event.getX() - mLastTouch.x) / scale, (event.getY() - mLastTouch.y) / scale);
                    mLastTouch.set(event.getX(), event.getY());
                } else if (mTouchMode != MODE_NONE) {
                    // Corner drags use the absolute touch point, not a delta, so the corner tracks
                    // the finger.
                    resizeTo(event.getX(), event.getY());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = MODE_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                // Other actions, such as a second pointer, are consumed only while a drag is
                // active.
                return mTouchMode != MODE_NONE;
        }
    }

    private int findTouchMode(float x, float y) {
        RectF crop = getCropRectInView();
        // Corners are tested before the interior and in this order, so a touch near a corner
        // resizes even inside the frame, and on a tiny frame the first matching corner wins.
        if (isNear(x, y, crop.left, crop.top)) {
            return MODE_LEFT_TOP;
        } else if (isNear(x, y, crop.right, crop.top)) {
            return MODE_RIGHT_TOP;
        } else if (isNear(x, y, crop.left, crop.bottom)) {
            return MODE_LEFT_BOTTOM;
        } else if (isNear(x, y, crop.right, crop.bottom)) {
            return MODE_RIGHT_BOTTOM;
        } else if (crop.contains(x, y)) {
            return MODE_MOVE;
        }
        return MODE_NONE;
    }

    private boolean isNear(float x, float y, float cornerX, float cornerY) {
        // A square reach of mHandleRadius on each axis, not a circle.
        return Math.abs(x - cornerX) <= mHandleRadius && Math.abs(y - cornerY) <= mHandleRadius;
    }

    /**
     * Moves the frame by dx/dy bitmap pixels, stopping at the image edges.
     */
    private void moveBy(float dx, float dy) {
        // dx is clamped between the gap on the left and the gap on the right, e.g. left 10 and
        // right 90 on a 100-wide bitmap allow -10 to 10.
        dx = Math.max(-mCropRect.left, Math.min(mBitmapWidth - mCropRect.right, dx));
        dy = Math.max(-mCropRect.top, Math.min(mBitmapHeight - mCropRect.bottom, dy));
        mCropRect.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to the touch point (view pixels) while the opposite corner stays.
     * The frame keeps a minimum size, stays inside the image and, when fixed, keeps its ratio.
     */
    private void resizeTo(float viewX, float viewY) {
        RectF imageRect = getImageRect();
        float scale = getScale(imageRect);
        // The touch is converted to bitmap pixels and clamped to the bitmap.
        float x = Math.max(0, Math.min(mBitmapWidth, (viewX - imageRect.left) / scale));
        float y = Math.max(0, Math.min(mBitmapHeight, (viewY - imageRect.top) / scale));
        boolean left = mTouchMode == MODE_LEFT_TOP || mTouchMode == MODE_LEFT_BOTTOM;
        boolean top = mTouchMode == MODE_LEFT_TOP || mTouchMode == MODE_RIGHT_TOP;
        float anchorX = left ? mCropRect.right : mCropRect.left;
        float anchorY = top ? mCropRect.bottom : mCropRect.top;
        // Room from the fixed corner to the image edge in the direction of the drag.
        float availableWidth = left ? anchorX : mBitmapWidth - anchorX;
        float availableHeight = top ? anchorY : mBitmapHeight - anchorY;
        // The minimum side is 40dp in bitmap pixels, but never more than the room left, so a fixed
        // corner near an edge cannot push the frame out of the image.
        float min = Math.min(mMinCropSize / scale, Math.min(availableWidth, availableHeight));

        // Dragging past the fixed corner gives a negative size, which is raised to min, so the
        // frame never flips.
        float width = Math.max(min, left ? anchorX - x : x - anchorX);
        float height = Math.max(min, top ? anchorY - y : y - anchorY);
        if (mFixedAspectRatio) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            // Fitting the ratio shrinks the longer side first; the two checks then pull the frame
            // back inside the room, each recomputing the other side from the ratio.
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
            if (width > availableWidth) {
                width = availableWidth;
                height = width / ratio;
            }
            if (height > availableHeight) {
                height = availableHeight;
                width = height * ratio;
            }
        } else {
            width = Math.min(width, availableWidth);
            height = Math.min(height, availableHeight);
        }
        // The fixed corner stays in place: a left-side drag puts the new edge at anchorX - width,
        // a right-side drag at anchorX + width.
        mCropRect.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
    }
}
