/*
 * Builds one settings row: a title, an optional status text, a next arrow, an overlay mask and top
 * and bottom dividers, all from one inflated layout. Callers chain the setters, each returning the
 * same item, after setup has bound the child views. A click on the row reports the id given at
 * construction, which is also how owners find the row again through getUniqueId.
 */
package com.lanlefen.usbfusion.ux.Settings;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmSettingItem extends FrameHelper.AbsFrame {
    private OnItemClickListener mListener;
    private TextView mTvName;
    private TextView mTvStatus;
    private View mTopDivider;
    private View mBottomDivider;
    private ImageView mIconNext;
    /**
     * Row id passed to click listeners; stays 0 when the item is built with the ViewGroup
     * constructor.
     */
    private int mId;
    private ImageView mIvMask;

    public FrmSettingItem(Activity activity, int id) {
        super(activity);
        mId = id;
    }

    public FrmSettingItem(Activity activity, ViewGroup vg) {
        super(activity, vg);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_setting_detail,null);
        mView.setFocusable(false);
    }

    @Override
    public void setupUiHandlers() {
        mView.setFocusable(false);
        mTvName = mView.findViewById(R.id.tvName);
        mTvStatus = mView.findViewById(R.id.tvStatus);
        mTopDivider = mView.findViewById(R.id.topDivider);
        mBottomDivider = mView.findViewById(R.id.bottomDivider);
        mIconNext = mView.findViewById(R.id.ivNext);
        mIvMask = mView.findViewById(R.id.ivMask);
    }


    @Override
    public void setupUiEvents() {

    }

    @Override
    public void setupStrings() {

    }

    public int getUniqueId() {
        return mId;
    }

    /**
     * Registers on the whole row view, replacing any earlier click listener, and always reports
     * mId rather than a view id, so one listener can serve many rows.
     */
    public void onClick(final OnItemClickListener l) {
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onItemClick(mId);
            }
        });
    }

    public FrmSettingItem clickable(boolean clickable) {
        // A clickable row gets the selector background for pressed feedback; otherwise a flat
        // white fill with no pressed state.
        if(clickable)
            mView.setBackgroundResource(R.drawable.selector_bg_list_item);
        else
            mView.setBackgroundColor(mResource.getColor(R.color.white));
        return this;
    }

    public FrmSettingItem bgDrawable(Drawable drawable) {
        mView.setBackground(drawable);
        return this;
    }

    public FrmSettingItem tittle(String tittle){
        mTvName.setText(tittle);
        return this;
    }

    public FrmSettingItem tittleColor(int color){
        mTvName.setTextColor(color);
        return this;
    }

    public FrmSettingItem tittleBold(boolean isBold){
        mTvName.getPaint().setFakeBoldText(isBold);
        return this;
    }

    public FrmSettingItem titleMarginStart(int startMargin){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTvName.getLayoutParams();
        // The value is in dp and converted here, so titleMarginStart(28) gives a 28dp start
        // margin.
        params.setMarginStart(SizeUtils.dp2px(startMargin));
        return this;
    }

    public FrmSettingItem hideStatus(boolean hide){
        // GONE removes the status from layout instead of leaving a blank gap.
        mTvStatus.setVisibility(hide?View.GONE:View.VISIBLE);
        return this;
    }

    public FrmSettingItem status(String status){
        mTvStatus.setText(status);
        return this;
    }

    public FrmSettingItem password(boolean isPassword) {
        // Masks the status text with dots while keeping the real string; false restores plain
        // display.
        if(isPassword)
            mTvStatus.setTransformationMethod(new PasswordTransformationMethod());
        else
            mTvStatus.setTransformationMethod(null);
        return this;
    }

    public FrmSettingItem showMask(boolean showMask){
        mIvMask.setVisibility(showMask?View.VISIBLE:View.GONE);
        return this;
    }

    public FrmSettingItem mask(int maskResId){
        mIvMask.setImageResource(maskResId);
        return this;
    }

    public FrmSettingItem statusColor(int color){
        mTvStatus.setTextColor(color);
        return this;
    }

    public FrmSettingItem statusType(int type){
        mTvStatus.setInputType(type);
        return this;
    }

    public FrmSettingItem statusRightMargin(int margin){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTvStatus.getLayoutParams();
        // Creates WRAP_CONTENT params if the status view has none yet, then sets them back so the
        // new margin applies; margin is in dp, e.g. 22 becomes 22dp.
        if(params == null){
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        params.rightMargin = SizeUtils.dp2px(margin);
        mTvStatus.setLayoutParams(params);
        return this;
    }

    public FrmSettingItem hideNextIcon(boolean hide){
        mIconNext.setVisibility(hide?View.GONE:View.VISIBLE);
        return this;
    }

    public FrmSettingItem nextIconRes(int imageRes){
        mIconNext.setImageResource(imageRes);
        return this;
    }

    public FrmSettingItem topDividerMargin(int startMargin,int endMargin){
        // Unlike the title and status margins, these values are raw pixels, not dp; callers
        // convert first, as the main settings view does with dp2px(22).
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTopDivider.getLayoutParams();
        params.leftMargin = startMargin;
        params.rightMargin = endMargin;
        return this;
    }

    public FrmSettingItem hideTopDivider(boolean hide){
        mTopDivider.setVisibility(hide?View.GONE:View.VISIBLE);
        return this;
    }

    public FrmSettingItem bottomDividerMargin(int startMargin,int endMargin){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBottomDivider.getLayoutParams();
        params.leftMargin = startMargin;
        params.rightMargin = endMargin;
        return this;
    }

    public FrmSettingItem hideBottomDivider(boolean hide){
        mBottomDivider.setVisibility(hide?View.GONE:View.VISIBLE);
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(int id);
    }
}
