/*
 * Shapes a view's drawing into rounded corners or a circle and adds an optional stroke along that
 * outline. initAttrs reads the styled attributes and creates the layer rect, clip path, region and
 * paint, so it must run before onSizeChanged, refreshRegion or onClipDraw. onSizeChanged stores
 * the size in mLayer and rebuilds mClipPath and mAreaRegion from it and the view's padding.
 * onClipDraw uses that path to stroke and cut pixels already on the canvas. drawableStateChanged
 * picks a stroke color for the view's current state and passes it back to the view.
 */
package com.lanlefen.usbfusion.ux.Utils.RcWidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.lanlefen.usbfusion.R;

import java.util.ArrayList;
import java.util.List;

public class RCHelper {

    /**
     * 圆角数组
     * <p>
     * 依次为 左上，右上，右下，左下 四个圆角的半径
     */
    public float[] radii = new float[8];

    /**
     * 是否是圆形
     */
    public boolean mRoundAsCircle = false;

    /**
     * 是否已经选中
     */
    public boolean mChecked;


    /**
     * 描边颜色状态
     */
    public ColorStateList mStrokeColorStateList;
    /**
     * 描边颜色
     */
    public int mStrokeColor;

    /**
     * 默认描边颜色
     */
    public int mDefaultStrokeColor;

    /**
     * 描边宽度
     */
    public int mStrokeWidth;
    /***
     * 是否裁剪画布
     */
    public boolean mClipBackground;

    /**
     * 图层盒子
     */
    public RectF mLayer;

    /**
     * 裁剪区域
     */
    public Path mClipPath;

    /**
     * Pixel area covered by mClipPath, limited to the padded bounds; refreshRegion rebuilds it on
     * each call.
     */
    public Region mAreaRegion;
    /**
     * 画笔
     */
    public Paint mPaint;

    /***
     * 改变监听
     */
    public OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Reads the XML attributes into the public fields and allocates the drawing objects that the
     * other methods reuse, so calling any of them first would hit null fields.
     */
    public void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RCAttrs);

        mRoundAsCircle = a.getBoolean(1, false);

        // 描边颜色
        mStrokeColorStateList = a.getColorStateList(7);
        // Without a color list the stroke is white; mDefaultStrokeColor is also the fallback color
        // when resolving state colors later.
        if (mStrokeColorStateList != null) {
            mStrokeColor = mStrokeColorStateList.getDefaultColor();
            mDefaultStrokeColor = mStrokeColorStateList.getDefaultColor();
        } else {
            mStrokeColor = Color.WHITE;
            mDefaultStrokeColor = Color.WHITE;
        }
        // 描边宽度
        mStrokeWidth = a.getDimensionPixelSize(8, 0);
        // 裁剪画布
        mClipBackground = a.getBoolean(0, false);
        // 圆角半径
        int radius = a.getDimensionPixelSize(2, 0);
        // Each corner falls back to the shared radius, so one radius value rounds all four corners
        // unless a corner attribute overrides it.
        int leftTopRadius = a.getDimensionPixelSize(5, radius);
        int rightTopRadius = a.getDimensionPixelSize(6, radius);
        int leftBottomRadius = a.getDimensionPixelSize(3, radius);
        int rightBottomRadius = a.getDimensionPixelSize(4, radius);
        // Every value is read into a local before recycle, because the TypedArray must not be used
        // after it is recycled.
        a.recycle();

        //设置圆角半径
        radii[0] = radii[1] = leftTopRadius;
        // Path.addRoundRect takes an x,y radius pair per corner, clockwise from top-left, so each
        // corner's value fills both slots of its pair.
        radii[2] = radii[3] = rightTopRadius;
        radii[4] = radii[5] = rightBottomRadius;
        radii[6] = radii[7] = leftBottomRadius;

        mLayer = new RectF();
        mClipPath = new Path();
        mAreaRegion = new Region();

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
    }

    /**
     * Must be called whenever the view's size changes, because the clip path and region are only
     * rebuilt here or by a direct refreshRegion call.
     */
    public void onSizeChanged(View view, int w, int h) {
        mLayer.set(0, 0, w, h);
        refreshRegion(view);
    }

    /**
     * 刷新裁剪区域
     */
    public void refreshRegion(View view) {
        int w = (int) mLayer.width();
        int h = (int) mLayer.height();

        RectF outerRect = new RectF();
        outerRect.left = view.getPaddingLeft();
        outerRect.top = view.getPaddingTop();
        // The outline fits inside the padding: with w=200 and 10px padding on each side, outerRect
        // spans 10..190.
        outerRect.right = w - view.getPaddingRight();
        outerRect.bottom = h - view.getPaddingBottom();

        mClipPath.reset();
        if (mRoundAsCircle) {
            // The circle's radius is half the shorter padded side: a 100x60 view with no padding
            // gives radius 30, centred at (50, 30).
            float radius = (outerRect.width() >= outerRect.height() ? outerRect.height() : outerRect.width()) / 2;
            PointF center = new PointF(w / 2, h / 2);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                mClipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
                mClipPath.moveTo(0, 0);
                mClipPath.moveTo(w, h);
            } else {
                float top = center.y - radius;
                mClipPath.moveTo(outerRect.left, top);
                mClipPath.addCircle(center.x, top + radius, radius, Path.Direction.CW);
            }
        } else {
            // Any corner with radius 0 stays square.
            mClipPath.addRoundRect(outerRect, radii, Path.Direction.CW);
        }

        // Limits the region to the padded rect, so mAreaRegion never extends into the padding.
        Region clip = new Region((int) outerRect.left, (int) outerRect.top, (int) outerRect.right, (int) outerRect.bottom);
        mAreaRegion.setPath(mClipPath, clip);
    }

    /**
     * Changes pixels that are already drawn (DST_OUT and DST_IN act on the destination), so it has
     * to run after the view's content has been drawn.
     */
    public void onClipDraw(Canvas canvas) {
        if (mStrokeWidth > 0) {
            // 描边擦除
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            mPaint.setColor(Color.WHITE);
            // A stroke is centred on the path, so a width of 2×mStrokeWidth puts mStrokeWidth on
            // each side; the clip step below erases the outer half and leaves exactly mStrokeWidth
            // inside the outline.
            mPaint.setStrokeWidth(mStrokeWidth * 2);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mClipPath, mPaint);

            // 描边
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            mPaint.setColor(mStrokeColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mClipPath, mPaint);
        }

        // 裁剪内容
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        // Both branches keep only the inside of mClipPath. The first masks with the path using
        // DST_IN. The second erases the view rect minus the path using DST_OUT.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawPath(mClipPath, mPaint);
        } else {
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            Path p = new Path();
            p.addRect(0, 0, (int) mLayer.width(), (int) mLayer.height(), Path.Direction.CW);
            // For a 100x60 circle of radius 30, p becomes the whole 100x60 rect with the circle
            // removed, so only the corners outside the circle are erased.
            p.op(mClipPath, Path.Op.DIFFERENCE);
            canvas.drawPath(p, mPaint);
        }
    }

    /**
     * Has effect only when the view implements RCAttrs. It collects the view's current flags into
     * an Android state set, for example enabled and pressed giving [state_enabled, state_pressed].
     */
    public void drawableStateChanged(View view) {
        if (view instanceof RCAttrs) {
            List<Integer> stateList = new ArrayList<>();
            if (view instanceof Checkable) {
                stateList.add(android.R.attr.state_checkable);
                if (((Checkable) view).isChecked()) {
                    stateList.add(android.R.attr.state_checked);
                }
            }
            if (view.isEnabled()) {
                stateList.add(android.R.attr.state_enabled);
            }
            if (view.isFocused()) {
                stateList.add(android.R.attr.state_focused);
            }
            if (view.isPressed()) {
                stateList.add(android.R.attr.state_pressed);
            }
            if (view.isHovered()) {
                stateList.add(android.R.attr.state_hovered);
            }
            if (view.isSelected()) {
                stateList.add(android.R.attr.state_selected);
            }
            if (view.isActivated()) {
                stateList.add(android.R.attr.state_activated);
            }
            if (view.hasWindowFocus()) {
                stateList.add(android.R.attr.state_window_focused);
            }

            // A list with no state-specific entries is skipped, so the stroke keeps the default
            // color set in initAttrs.
            if (mStrokeColorStateList != null && mStrokeColorStateList.isStateful()) {
                int[] states = new int[stateList.size()];
                for (int i = 0; i < stateList.size(); i++) {
                    states[i] = stateList.get(i);
                }
                // States that match no entry in the list resolve to mDefaultStrokeColor.
                int strokeColor = mStrokeColorStateList.getColorForState(states, mDefaultStrokeColor);
                ((RCAttrs) view).setStrokeColor(strokeColor);
            }
        }
    }

    /**
     * Callback that receives a view and its new checked value.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(View buttonView, boolean isChecked);
    }

}
