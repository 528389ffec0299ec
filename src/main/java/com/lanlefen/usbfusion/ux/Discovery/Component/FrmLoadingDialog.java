/*
 * Wraps an inflated loading layout in a centered BaseDialog that touches outside cannot close. The
 * dialog shows a tip line, a name line, an animated GIF and a cancel control. Callers set the
 * texts and the cancel listener through the chaining setters, then call show() and later
 * dismiss(), which both just forward to the dialog.
 */
package com.lanlefen.usbfusion.ux.Discovery.Component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.GlideEngine;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmLoadingDialog extends FrameHelper.AbsFrame {

    private TextView mTvTip;
    private TextView mTvCancel;
    private ImageView mIvGif;
    private BaseDialog mDialog;
    private TextView mTvName;


    public FrmLoadingDialog(Activity activity) {
        super(activity);
        mDialog = new BaseDialog(activity);
        initView();
    }

    /**
     * Reads mView, so it must run after setupViewGroup has inflated the layout. The content is
     * 400dp wide, converted to pixels, and as tall as its contents.
     */
    private void initView() {
        mDialog.canceledOnTouchOutside(false)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(400), ViewGroup.LayoutParams.WRAP_CONTENT))
                .setDispatchBack(false);
    }


    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.request_loading_dialog, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvTip = mView.findViewById(R.id.dialog_loading_tip);
        mTvCancel = mView.findViewById(R.id.btnCancel);
        mIvGif = mView.findViewById(R.id.gifImageView);
        mTvName = mView.findViewById(R.id.tvName);
    }

    @Override
    protected void setupUiEvents() {
        // Loads the connecting GIF into the image view through the shared GlideEngine instance.
        GlideEngine.getInstance().loadGifImage(mActivity, mIvGif, R.drawable.connecting_gif);
    }

    @Override
    protected void setupStrings() {
    }


    public FrmLoadingDialog tip(String tip) {
        mTvTip.setText(tip);
        return this;
    }

    public FrmLoadingDialog name(String name) {
        mTvName.setText(name);
        return this;
    }

    /**
     * Replaces any earlier listener on the cancel text. Nothing here closes the dialog on that
     * click, so the listener must call dismiss() itself if the dialog should close.
     */
    public FrmLoadingDialog onCancel(View.OnClickListener onCancel) {
        mTvCancel.setOnClickListener(onCancel);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
