/*
 * Wraps a volume-meter layout inside the given root: an icon showing the volume type and a
 * FrmAssembleMeter built on layoutVolumeMeter. setImageLevel forwards levels to that meter, and
 * setExtendWidth widens it from the screen width and this view's measured width. Because
 * setExtendWidth reads getMeasuredWidth, getMeasureWidth should run first.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;

public class FrmVolmueMeterView extends FrameHelper.AbsFrame {
    private ImageView mIvType;
    private FrmAssembleMeter mFrmAssembleMeter;
    private int mType;

    public FrmVolmueMeterView(Activity activity, ViewGroup rootView, int type) {
        super(activity, rootView);
        this.mType = type;
        initView();
    }


    private void initView() {
        mIvType = mView.findViewById(R.id.ivVolumeType);
        mFrmAssembleMeter = new FrmAssembleMeter(mActivity, mView.findViewById(R.id.layoutVolumeMeter), false);
    }

    public void setImageResource(int resId) {
        mIvType.setImageResource(resId);
    }

    public void setVisibility(int visibility) {
        mView.setVisibility(visibility);
    }

    public ImageView getTypeImageView() {
        return mIvType;
    }

    public void setImageLevel(int level) {
        mFrmAssembleMeter.setLevel(level);
    }

    public int getMeasureWidth() {
        // measure(0, 0) uses UNSPECIFIED for both axes, which yields the view's natural width.
        mView.measure(0, 0);
        int width = mView.getMeasuredWidth();
        mView.getMeasuredHeight();
        return width;
    }

    /**
     * The extra width is screen width − 300 dp − right − 10 dp − measured width. Example at
     * density 2 with a 2000 px screen, right 100 and width 200: 2000 − 600 − 100 − 20 − 200 = 1080
     * px.
     */
    public void setExtendWidth(int right) {
        mFrmAssembleMeter.extendWidth(UIHelper.getScreenWidth(mActivity)
                - SizeUtils.dp2px(300) - right - SizeUtils.dp2px(10) - mView.getMeasuredWidth());
    }

    @Override
    protected void setupUiHandlers() {

    }

    @Override
    protected void setupUiEvents() {

    }

    @Override
    protected void setupStrings() {

    }
}
