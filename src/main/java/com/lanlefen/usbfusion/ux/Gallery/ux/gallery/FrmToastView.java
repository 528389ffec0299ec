/*
 * Inflates the toast_album_save layout and sets its message through tip, which returns the frame
 * for chaining.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmToastView extends FrameHelper.AbsFrame {
    public FrmToastView(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.toast_album_save, null);
    }

    private TextView tvTip;

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        // Must run before tip, which writes to this view.
        tvTip = (TextView) findView(R.id.tvTip);
    }

    @Override
    protected void setupUiEvents() {

    }

    public FrmToastView tip(String str) {
        tvTip.setText(str);
        return this;
    }
}
