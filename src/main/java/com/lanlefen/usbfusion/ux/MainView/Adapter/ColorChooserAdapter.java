/*
 * Shows a row of color swatches with one selected index, a global enable flag and one disabled
 * index, and every setter redraws all rows. convert draws each swatch in one of three states:
 * disabled (faded fill with an mStrokeColor outline), selected (colored ring plus inner dot) or
 * normal (filled circle). A color of 0 is drawn with the empty-swatch drawables instead of a
 * tinted circle. White is swapped for fixed substitutes, through filterWhiteColor or in the
 * disabled branch.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.Logger;

import java.util.List;

public class ColorChooserAdapter extends BaseQuickAdapter<ColorChooserAdapter.PainterColor, BaseViewHolder> {

    private static final String TAG = "ColorChooserAdapter";
    private int mCurrentSelected = -1;
    private boolean mEnable = true;
    private int mDisableIndex = -1;
    /**
     * Outline color used only for disabled swatches; setStrokeColor changes it and redraws.
     */
    private int mStrokeColor = ContextCompat.getColor(CustomApplication.getContext(), R.color.white);

    public ColorChooserAdapter(int layoutResId, List<PainterColor> data) {
        super(layoutResId, data);
    }

    public void setStrokeColor(int strokeColor) {
        this.mStrokeColor = strokeColor;
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        Logger.d(TAG, "debug_color_compose", "setSelected mCurrentSelected :" + position);
        mCurrentSelected = position;
        notifyDataSetChanged();
    }

    /**
     * Selects the last entry whose color equals the given value, or -1 when none matches.
     */
    public void setSelectedColor(long color) {
        int position = -1;
        for (PainterColor painterColor: this.getData()) {
            if (painterColor.color == color){
                position = this.getData().indexOf(painterColor);
            }
        }
        Logger.d(TAG, "debug_color_compose", "setSelected setSelectedColor :" + position);
        mCurrentSelected = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mCurrentSelected;
    }

    public int getSelectedRes() {
        // getItem gives null for an out-of-range index such as -1, so this returns 0 when nothing
        // is selected.
        PainterColor PainterColor = getItem(mCurrentSelected);
        if (PainterColor != null) {
            return PainterColor.thumbId;
        }
        return 0;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
        notifyDataSetChanged();
    }

    public void setDisable(int position) {
        mDisableIndex = position;
        notifyDataSetChanged();
    }

    /**
     * A position counts as enabled only while the adapter is enabled and the position is not the
     * single disabled index.
     */
    public boolean isEnable(int position) {
        return mEnable && mDisableIndex != position;
    }

    @Override
    protected void convert(BaseViewHolder holder, PainterColor PainterColor) {
        // The position comes from indexOf, which gives the first entry equal to this item. The
        // layout size is reset to 48 by 40 dp on every bind.
        int position = mData.indexOf(PainterColor);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SizeUtils.dp2px(48), SizeUtils.dp2px(40));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        holder.getView(R.id.layoutContent).setLayoutParams(layoutParams);
        ImageView painter = (ImageView) holder.getView(R.id.ivPainter);
        ImageView selected = (ImageView) holder.getView(R.id.ivSelected);
        holder.setImageResource(R.id.ivPainter, R.drawable.shape_border_circle);
        // The ring drawable is set again and mutated on each bind, so tinting it here does not
        // change other swatches that share the same drawable state.
        GradientDrawable gradientDrawable = (GradientDrawable) painter.getDrawable().mutate();

        if (!mEnable || mData.indexOf(PainterColor) == mDisableIndex) {

            painter.setSelected(false);
            painter.setEnabled(false);
            if (PainterColor.color == 0) {
                selected.setVisibility(View.GONE);
                painter.setImageResource(R.drawable.color_empty_disable);
            } else {
                selected.setVisibility(View.GONE);
                gradientDrawable.setStroke(SizeUtils.dp2px(1), mStrokeColor);
                // A disabled colored swatch gets a 1 dp outline in mStrokeColor and a fill of its
                // color with the alpha set to 100. White uses a fixed substitute color.
                gradientDrawable.setColor(ColorUtils.setAlphaComponent(PainterColor.getColor() == Color.WHITE ? 0xFFDCDCDC : PainterColor.getColor(), 100));
            }
        } else {
            painter.setEnabled(true);
            if (position == mCurrentSelected) {
                if (PainterColor.color == 0) {
                    selected.setVisibility(View.GONE);
                    painter.setImageResource(R.drawable.color_empty_select);
                } else {
                    // Selected swatch: a 2 dp ring in the color around a transparent center, with
                    // ivSelected showing a shape_circle dot in the same color.
                    gradientDrawable.setStroke(SizeUtils.dp2px(2), filterWhiteColor(PainterColor.getColor()));

                    gradientDrawable.setColor(ContextCompat.getColor(mContext, R.color.transparent));
                    selected.setVisibility(View.VISIBLE);
                    holder.setImageResource(R.id.ivSelected, R.drawable.shape_circle);
                    ((GradientDrawable) selected.getDrawable().mutate()).setColor(filterWhiteColor(PainterColor.getColor()));
                }
            } else {
                if (PainterColor.color == 0) {
                    selected.setVisibility(View.GONE);
                    painter.setImageResource(R.drawable.color_empty);
                } else {
                    // Unselected swatch: fill and 1 dp outline are both in the color.
                    gradientDrawable.setStroke(SizeUtils.dp2px(1), filterWhiteColor(PainterColor.getColor()));
                    gradientDrawable.setColor(filterWhiteColor(PainterColor.getColor()));
                    selected.setVisibility(View.GONE);
                }
            }
        }

        holder.addOnClickListener(R.id.layoutContent);
    }

    /**
     * Returns the input unchanged except for Color.WHITE, which becomes a fixed opaque substitute.
     */
    public int filterWhiteColor(int color) {
        return color == Color.WHITE ? 0xFFF4F4F4 : color;
    }

    /**
     * Swatch entry. color is the drawn color, where 0 means empty. thumbId is what getSelectedRes
     * returns, and it stays 0 with the one-argument constructor.
     */
    public static class PainterColor {
        private int color;
        private int thumbId;
        private int resId;

        public PainterColor(int color) {
            this.color = color;
        }

        public PainterColor(int color, int thumbId) {
            this.color = color;
            this.thumbId = thumbId;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
