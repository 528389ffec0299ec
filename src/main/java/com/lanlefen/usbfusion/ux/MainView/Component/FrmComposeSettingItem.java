/*
 * Builds one clickable setting entry from an icon-and-label layout, configured through chained
 * calls that return the same item. The root view carries the selected state. A click reports the
 * position that was given when the listener was attached.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmComposeSettingItem extends FrameHelper.AbsFrame {
    private ImageView mIvItem;
    private TextView mTvItem;

    private OnClickListener mListener;

    public interface OnClickListener {
        void onClick(int position, View view);
    }

    public FrmComposeSettingItem(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        // Inflated with no parent, so it is not attached to any container here.
        mView = (ViewGroup) mFlater.inflate(R.layout.item_compose_setting, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mIvItem = (ImageView) mView.findViewById(R.id.ivItem);
        mTvItem = (TextView) mView.findViewById(R.id.tvItem);
    }

    @Override
    protected void setupUiEvents() {

    }

    /**
     * The lambda captures position when this method runs, but reads mListener only at click time.
     */
    public FrmComposeSettingItem onClick(OnClickListener listener, int position) {
        mListener = listener;
        mView.setOnClickListener((v) -> {
            if (mListener != null) {
                mListener.onClick(position, v);
            }
        });
        return this;
    }

    public void setSelected(boolean selected) {
        mView.setSelected(selected);
    }

    public boolean isSelected() {
        return mView.isSelected();
    }

    public FrmComposeSettingItem text(String text) {
        mTvItem.setText(text);
        return this;
    }

    /**
     * GONE removes the label from the layout, leaving only the icon.
     */
    public FrmComposeSettingItem showText(boolean visible) {
        mTvItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public FrmComposeSettingItem resId(int resId) {
        mIvItem.setImageResource(resId);
        return this;
    }
}
