/*
 * Inflates a rounded tip layout and offers setters for its text and size that return the frame for
 * chaining. setupUiHandlers must run before tip or fontSize, because tvTip is found there.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmToastText extends FrameHelper.AbsFrame {
    public  FrmToastText(Activity activity){
        super(activity);
    }
    @Override
    public void setupViewGroup() {
        // The parent is null, so the root's layout_ attributes are not applied here.
        mView = (ViewGroup)mFlater.inflate( R.layout.toast_round_rect_tip, null );
    }
    private TextView tvTip;

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        tvTip = (TextView)findView( R.id.tvTip );
    }

    @Override
    protected void setupUiEvents() {

    }

    public FrmToastText tip(String str){
        tvTip.setText(str);
        return this;
    }
    public FrmToastText tip(int res){
        tvTip.setText(mActivity.getString(res));
        return this;
    }
    /**
     * The int is read as scaled pixels, so 14 means 14sp.
     */
    public FrmToastText fontSize(int size){
        tvTip.setTextSize(size);
        return this;
    }
}
