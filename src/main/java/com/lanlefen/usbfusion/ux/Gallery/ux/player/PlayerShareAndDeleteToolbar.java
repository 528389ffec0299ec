/*
 * Player toolbar whose delete and share buttons both send clicks to one handler, which reports
 * them to a single listener as action codes. setupUiHandlers looks up both buttons and registers
 * the clicks, so no click arrives before it runs. Taps made before setOnActionListener are
 * dropped.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class PlayerShareAndDeleteToolbar extends FrameHelper.AbsFrame implements View.OnClickListener {

    public interface OnActionListener {
        void onAction(int action);
    }

    /**
     * These reuse 0 and 1 from PlayerHeaderToolbar, so one onAction method serving both toolbars
     * cannot tell delete from back, or share from download, by value alone.
     */
    public static final int ACTION_DELETE = 0;
    public static final int ACTION_SHARE = 1;

    private View mBtnDelete;
    private View mBtnShare;
    private OnActionListener mOnActionListener;

    public PlayerShareAndDeleteToolbar(Activity activity, ViewGroup viewGroup) {
        super(activity, viewGroup);
    }

    @Override
    public void setupViewGroup() {

    }

    @Override
    public void setupUiHandlers() {
        mBtnDelete = mView.findViewById(R.id.ivDelete);
        mBtnShare = mView.findViewById(R.id.ivShare);
        mBtnDelete.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
    }

    @Override
    public void setupStrings() {

    }

    @Override
    public void setupUiEvents() {

    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnActionListener == null) {
            return;
        }
        // Identity comparison with the stored buttons; a click on any other view falls through
        // without an action.
        if (v == mBtnShare) {
            mOnActionListener.onAction(ACTION_SHARE);
        } else if (v == mBtnDelete){
            mOnActionListener.onAction(ACTION_DELETE);
        }
    }
}
