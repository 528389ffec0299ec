/*
 * Provides one status row with a title, an optional "about" line and a status icon, built on the
 * shared frame base class. Each setter returns this, so a caller can chain calls such as
 * title(..).about(..).status(true) after setupUiHandlers has found the views.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;

public class FrmRecordingStateItem extends FrameHelper.AbsFrame {
    private TextView mTvTitle;
    private TextView mTvAbout;
    private ImageView ivStatus;
    public FrmRecordingStateItem(Activity activity, ViewGroup parent) {
        super(activity, parent);

    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mTvTitle = (TextView) mView.findViewById(R.id.tvTitle);
        mTvAbout = (TextView) mView.findViewById(R.id.tvAbout);
        ivStatus = (ImageView) findView(R.id.ivTitleStatus);

    }

    @Override
    protected void setupUiEvents() {

    }
    public FrmRecordingStateItem title(String title) {
        mTvTitle.setText(title);
        return this;
    }


    public boolean isAboutShow(){
        return UIHelper.isVisible(mTvAbout);
    }
    /**
     * INVISIBLE, unlike status's GONE, keeps the about line's space so the row layout does not
     * shift.
     */
    public FrmRecordingStateItem showAbout(boolean about) {
        mTvAbout.setVisibility(about? View.VISIBLE : View.INVISIBLE);
        return this;
    }
    public FrmRecordingStateItem about(String about) {
        mTvAbout.setText(about);
        return this;
    }
    public FrmRecordingStateItem aboutColor(int color) {
        mTvAbout.setTextColor(color);
        return this;
    }
    public FrmRecordingStateItem about(SpannableStringBuilder sb) {
        mTvAbout.setText(sb);
        return this;
    }
    public FrmRecordingStateItem status(boolean show) {
        ivStatus.setVisibility(show? View.VISIBLE : View.GONE);
        return this;
    }
    /**
     * Toggles the icon: a visible icon becomes GONE, a hidden one becomes VISIBLE.
     */
    public FrmRecordingStateItem status() {
        ivStatus.setVisibility(UIHelper.isVisible(ivStatus) ? View.GONE : View.VISIBLE);
        return this;
    }
    public void setVisibility(int v) {
        mView.setVisibility(v);
    }
}
