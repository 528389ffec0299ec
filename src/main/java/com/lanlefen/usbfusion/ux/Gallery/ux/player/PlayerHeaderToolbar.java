/*
 * Header bar for the player screen: it finds the title, back and download views inside the frame's
 * mView and turns taps on them into action codes for one registered listener. The view fields are
 * assigned only in setupUiHandlers, so setTitle throws NullPointerException if called before that.
 * Taps that arrive while no listener is set are dropped.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class PlayerHeaderToolbar extends FrameHelper.AbsFrame implements View.OnClickListener {

    public interface OnActionListener {
        void onAction(int action);
    }

    /**
     * Action codes passed to onAction. ACTION_BACK shares the value 0 with
     * PlayerShareAndDeleteToolbar.ACTION_DELETE, so a listener must know which toolbar called it.
     */
    public static final int ACTION_BACK = 0;
    public static final int ACTION_DOWNLOAD = 1;

    private TextView mTvTitle;
    private ImageView mIvBack;
    private LinearLayout mLayoutDownload;
    private OnActionListener mOnActionListener;

    public PlayerHeaderToolbar(Activity activity, ViewGroup viewGroup) {
        super(activity, viewGroup);
    }

    @Override
    public void setupViewGroup() {

    }

    @Override
    public void setupUiHandlers() {
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mIvBack = mView.findViewById(R.id.ivBack);
        // This view goes through the frame's findView with this class as listener, so no separate
        // setOnClickListener call follows here.
        mLayoutDownload = (LinearLayout) findView(R.id.layoutDownload, this);

        mIvBack.setOnClickListener(this);
    }

    @Override
    public void setupStrings() {

    }

    @Override
    public void setupUiEvents() {

    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void showDeleteAndShare(boolean show) {
        LogUtils.v("showDeleteAndShare show " + show);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnActionListener == null) {
            return;
        }
        // Views are matched by identity against the stored fields; a click on any other view
        // produces no action.
        if (v == mIvBack) {
            mOnActionListener.onAction(ACTION_BACK);
        } else if (v == mLayoutDownload) {
            mOnActionListener.onAction(ACTION_DOWNLOAD);
        }
    }
}
