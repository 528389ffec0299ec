/*
 * Base toolbar item built on FrameHelper.AbsFrame. It inflates an icon-and-label layout, binds its
 * views by id, and exposes chainable setters that return this, for the icon, name, sub-name,
 * corner, border, foreground and popup marker. Click and long-click listeners forward a position
 * with the view. A touch listener reports when a long press ends, so callers receive a start/end
 * pair. Subclasses replace only setupViewGroup, so their layouts must carry the ids that
 * setupUiHandlers looks up, or the setters that use those views fail.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCImageView;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCRelativeLayout;
import com.lanlefen.usbfusion.ux.Utils.RoundedRectangleImageView;

public class FrmHeaderToolItem extends FrameHelper.AbsFrame {
    /**
     * When true, setupUiEvents gives the cover a blue rounded background and a fixed 40dp size, to
     * make its bounds visible.
     */
    private static boolean DEBUG = false;

    private ImageView mIvCover;
    private TextView mTvName, mTvSubName;
    private RCImageView mRCImageView;
    private ImageView mIvPopup;
    private RCRelativeLayout mLayoutImage, mLayoutContainer;

    private RoundedRectangleImageView mRoundImageView;

    public FrmHeaderToolItem(Activity activity) {
        super(activity);
    }

    private OnClickListener mListener;
    private OnLongClickListener mLongClickListener;
    /**
     * mPosition is written by both onClick and onLongClick. The touch listener reports long-press
     * end with whichever value was set last. The click lambdas use their own captured position
     * instead.
     */
    private int mResId, mPosition = 0;

    public FrmHeaderToolItem(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_header_toolbar, null);
    }

    @Override
    protected void setupUiHandlers() {
        // Reads mView, so setupViewGroup must have inflated it first.
        mIvCover = (ImageView) mView.findViewById(R.id.ivItem);
        mTvName = (TextView) mView.findViewById(R.id.tvItem);
        mTvSubName = (TextView) findView(R.id.tvSubItem);
        mIvPopup = (ImageView) mView.findViewById(R.id.mIvPopup);
        mLayoutImage = (RCRelativeLayout) mView.findViewById(R.id.layoutImage);
        mLayoutContainer = (RCRelativeLayout) mView.findViewById(R.id.layoutContainer);
    }

    @Override
    protected void setupUiEvents() {
        if (DEBUG) {
            mIvCover.setBackgroundResource(R.drawable.bg_round_8_blue);
            mIvCover.getLayoutParams().width = SizeUtils.dp2px(40);
            mIvCover.getLayoutParams().height = SizeUtils.dp2px(40);
        }
        // Returns false so the view's own click and long-click detection still see every event.
        // mLongClickStart is set when a long press starts and cleared here on UP or CANCEL, so
        // onLongClickEnd fires once per long press and never after a plain tap.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mLongClickStart) {
                        if (mLongClickListener != null) {
                            mLongClickListener.onLongClickEnd(mPosition, mView);
                        }
                        mLongClickStart = false;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void setupStrings() {

    }

    /**
     * Width and height are applied as raw pixels, unlike setMargin, which converts from dp. The
     * params are changed in place.
     */
    public void setSize(int width, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutContainer.getLayoutParams();
        params.width = width;
        params.height = height;
    }

    /**
     * Left and right margins are given in dp and converted to pixels. For example, 4 becomes
     * SizeUtils.dp2px(4).
     */
    public void setMargin(int left, int right) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutContainer.getLayoutParams();
        params.leftMargin = SizeUtils.dp2px(left);
        params.rightMargin = SizeUtils.dp2px(right);
    }

    /**
     * The rounded image view is created on the first call only: 32x27dp, centered horizontally (-1
     * is RelativeLayout.TRUE), with a 4dp radius and a 1dp stroke. Later calls reuse it. The cover
     * image is hidden each time and the bitmap is stretched to fit.
     */
    public void setBgBitmap(Bitmap bitmap) {
        if (mRCImageView == null) {
            mRCImageView = new RCImageView(mActivity);
            mRCImageView.setRadius(SizeUtils.dp2px(4));
            mRCImageView.setClipBackground(true);
            mRCImageView.setStrokeWidth(SizeUtils.dp2px(1));
            mRCImageView.setStrokeColor(ContextCompat.getColorStateList(mActivity, R.color.selector_trans_blue4));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SizeUtils.dp2px(32), SizeUtils.dp2px(27));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            mLayoutContainer.addView(mRCImageView, params);
        }
        mIvCover.setVisibility(View.GONE);
        mRCImageView.setVisibility(View.VISIBLE);
        mRCImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mRCImageView.setImageBitmap(bitmap);
    }

    /**
     * Stores the id so getResId can return it, and shows it as the cover.
     */
    public FrmHeaderToolItem resId(int resId) {
        this.mResId = resId;
        mIvCover.setImageResource(resId);
        return this;
    }

    public int getResId() {
        return mResId;
    }

    public FrmHeaderToolItem name(String name) {
        mTvName.setText(name);
        return this;
    }

    /**
     * Showing the name removes the image's vertical centering so there is room for the label.
     * Hiding it again does not restore that rule.
     */
    public FrmHeaderToolItem showName(boolean isvisible) {
        if (isvisible == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutImage.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
        }
        mTvName.setVisibility(isvisible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Sets a top margin in dp on the label container. Does nothing when the layout has no
     * R.id.layout.
     */
    public FrmHeaderToolItem tvItemOffset(int offest) {
        LinearLayout layout = (LinearLayout) findView(R.id.layout);
        if (layout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.setMargins(0, SizeUtils.dp2px(offest), 0, 0);
        }
        return this;
    }

    public FrmHeaderToolItem showSubName(boolean isvisible) {
        mTvSubName.setVisibility(isvisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public FrmHeaderToolItem subName(String name) {
        // The text size is in sp: 8 when Common.isZh() is true, otherwise 6. It is reapplied on
        // every call.
        mTvSubName.setTextSize(Common.isZh() ? 8 : 6);
        mTvSubName.setText(name);
        return this;
    }

    /**
     * Only the root, the name and the cover change state. The sub-name and popup views keep
     * theirs.
     */
    public void setEnable(boolean enable) {
        mView.setEnabled(enable);
        mTvName.setEnabled(enable);
        mIvCover.setEnabled(enable);
    }

    public void setSelected(boolean on) {
        mView.setSelected(on);
    }


    public FrmHeaderToolItem textSize(int size) {
        mTvName.setTextSize(size);
        return this;
    }

    public FrmHeaderToolItem textColor(int color) {
        mTvName.setTextColor(color);
        return this;
    }

    public FrmHeaderToolItem textColor(ColorStateList color) {
        mTvName.setTextColor(color);
        return this;
    }

    private boolean mLongClickStart = false;

    public FrmHeaderToolItem onClick(OnClickListener listener, int position) {
        this.mPosition = position;
        this.mListener = listener;
        mView.setOnClickListener(view -> {
            if (mListener != null) mListener.onClick(position, view);
        });
        return this;
    }

    /**
     * Returning true consumes the long press, so no click fires when the finger lifts afterwards.
     */
    public FrmHeaderToolItem onLongClick(OnLongClickListener listener, int position) {
        this.mPosition = position;
        this.mLongClickListener = listener;
        mView.setOnLongClickListener(view -> {
            mLongClickStart = true;
            if (mLongClickListener != null) mLongClickListener.onLongClickStart(position, view);
            return true;
        });
        return this;
    }

    /**
     * The radius is passed to RCRelativeLayout unconverted. Clipping makes the image content
     * follow the rounded corners.
     */
    public FrmHeaderToolItem corner(int corner) {
        mLayoutImage.setRadius(corner);
        mLayoutImage.setClipBackground(true);
        return this;
    }

    public FrmHeaderToolItem border(int resId) {
        mLayoutImage.setBackgroundResource(resId);
        return this;
    }

    public FrmHeaderToolItem foreground(int resId) {
        findView(R.id.ivForeground).setVisibility(View.VISIBLE);
        findView(R.id.ivForeground).setBackgroundResource(resId);
        return this;
    }


    public FrmHeaderToolItem showPopup(boolean isvisible) {
        mIvPopup.setVisibility(isvisible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Returns the layout-param width, not the measured width. It is negative (WRAP_CONTENT or
     * MATCH_PARENT) after a convertSize call.
     */
    public int getWidth() {
        return mView.findViewById(R.id.layoutContainer).getLayoutParams().width;
    }

    public interface OnClickListener {
        void onClick(int position, View view);
    }

    public interface OnLongClickListener {
        void onLongClickStart(int position, View view);

        void onLongClickEnd(int position, View view);
    }

}
