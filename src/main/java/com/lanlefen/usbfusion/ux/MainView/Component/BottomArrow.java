/*
 * Draws a filled downward-pointing triangle that spans the view, with its top edge along the top
 * of the view and its tip at the bottom centre. The fill color defaults to a resource color and
 * can be replaced. An optional shadow in a chosen color is painted around the shape. The outline
 * provider supplies the same triangle, so the outline used for elevation matches the drawing.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;

public class BottomArrow extends View {
    private int arrowWidth = 30;
    private int arrowInHeight = 18;
    private int color;
    private boolean shadowEnable;
    private int shadowColor;
    private BlurMaskFilter mBlurMaskFilter;
    /**
     * Radius of the optional shadow layer drawn in onDraw, 8 dp converted to pixels once when the
     * view is constructed.
     */
    private int mMaskRadius = SizeUtils.dp2px(8);
    private Context mContext;

    public BottomArrow(Context context) {
        super(context);
        mContext = context;
        color = ContextCompat.getColor(context, R.color.black1_50);
        init();
    }

    public BottomArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        color = ContextCompat.getColor(context, R.color.black1_50);
        init();
    }

    public BottomArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        color = ContextCompat.getColor(context, R.color.black1_50);
        init();
    }

    private void init() {
        // Draws in software because Paint shadow layers on non-text shapes are not rendered by
        // hardware acceleration on older platform versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mBlurMaskFilter = new BlurMaskFilter(mMaskRadius, BlurMaskFilter.Blur.NORMAL);
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Reads the size when the outline is requested, so the outline follows the view
                // after layout. setConvexPath accepts the path because a triangle is always
                // convex.
                int width = getWidth();
                int height = getHeight();

                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(width / 2, height);
                path.lineTo(width, 0);
                path.lineTo(0, 0);
                path.close();
                outline.setConvexPath(path);
            }
        };
        setOutlineProvider(viewOutlineProvider);
    }

    /**
     * Only stores the value; the new color appears from the next onDraw.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setShadow(boolean shadow) {
        this.shadowEnable = shadow;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        if (shadowEnable) {
            // Zero offsets centre the shadow on the shape, so it spreads by mMaskRadius equally on
            // every side.
            paint.setShadowLayer(mMaskRadius, 0, 0, shadowColor);
        }
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // For a 30x18 view the points are (0,0), (15,18) and (30,0), which gives a triangle
        // pointing down.
        path.moveTo(0, 0);
        path.lineTo(width / 2, height);
        path.lineTo(width, 0);
        path.close();
        canvas.drawPath(path, paint);
    }
}
