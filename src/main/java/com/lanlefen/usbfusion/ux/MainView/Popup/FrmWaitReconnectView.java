/*
 * Shows a full-screen wait-for-reconnection screen in a dialog that slides in from the bottom,
 * with an icon that spins while the dialog is showing. show opens the dialog and starts the spin,
 * hidden stops the spin and closes the dialog, and isVisible reports whether the dialog is
 * showing. A log panel is built into the layout but hidden outside debug builds, and onDestroy
 * forwards to it. Callers attach a settings handler through one of the two onSettingsClick
 * overloads.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmLogView;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

/**
 * 等待重连UI
 */
public class FrmWaitReconnectView extends FrameHelper.AbsFrame implements View.OnClickListener {

    private LinearLayout mLayoutRight;
    private FrmHeaderToolItem mItemSettings;
    private ImageView mIvReconnecting;
    private FrmLogView mFrmLogView;
    private TextView mTvSetting;

    private ValueAnimator mValueAnimator;
    private BaseDialog mDialog;

    public FrmWaitReconnectView(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.layout_wait_reconnection, null);
    }

    @Override
    protected void setupUiHandlers() {
        mLayoutRight = mView.findViewById(R.id.layoutRight);
        mIvReconnecting = mView.findViewById(R.id.ivReconnecting);
        mTvSetting = mView.findViewById(R.id.tvSetting);
        mFrmLogView = new FrmLogView(mActivity, (ViewGroup) findView(R.id.layoutLog));
        // Release builds still build the log view but hide it.
        if (!AppUtils.isAppDebug())  {
            mFrmLogView.hidden();
        }
    }

    @Override
    protected void setupUiEvents() {

        // Settings clicks go either to this item, which shows in the right layout once a listener
        // is set on it, or, through the View.OnClickListener overload, to mTvSetting.
        mItemSettings = new FrmHeaderToolItem(mActivity);
        mItemSettings
                .name(mActivity.getString(R.string.header_toolbar_setting))
                .resId(R.drawable.selector_btn_settings);

        mView.setOnClickListener(this);

        // The content fills the screen. A tap outside cancels the dialog, and the screen behind is
        // not dimmed.
        mDialog = new BaseDialog(mActivity, R.style.DialogTheme);
        mDialog.canceledOnTouchOutside(true)
                .animType(BaseDialog.AnimInType.BOTTOM)
                .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .dimAmount(0f);
    }

    public void onSettingsClick(FrmHeaderToolItem.OnClickListener listener) {
        mItemSettings.onClick(listener, 0);
        mLayoutRight.addView(mItemSettings.getViewGroup());
    }

    public void onSettingsClick(View.OnClickListener listener) {
        mTvSetting.setOnClickListener(listener);
    }

    @Override
    public void onDestroy() {
        mFrmLogView.onDestroy();
    }

    public boolean isVisible() {
        return mDialog.isShowing();
    }

    /**
     * The spin starts after the dialog is shown, because the update listener stops the animation
     * on any frame where the dialog is not showing.
     */
    public void show() {
        mDialog.show();
        startRotateAnim();
    }

    /**
     * Stops the spin before dismissing. The icon keeps whatever rotation angle it last had.
     */
    public void hidden() {
        stopRotateAnim();
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds and starts an animator only when none exists, so repeated show calls do not stack
     * spins. One turn from 0 to 359 degrees takes 2000 ms at constant speed and repeats without
     * end.
     */
    private void startRotateAnim() {
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofFloat(0f, 359f);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(2000L);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Ends the spin on its own if the dialog was closed some other way, such as a
                    // tap outside, without hidden being called.
                    if (!mDialog.isShowing()) {
                        stopRotateAnim();
                        return;
                    }
                    float v = (float) animation.getAnimatedValue();
                    mIvReconnecting.setRotation(v);
                }
            });
            mValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mValueAnimator.start();
        }
    }

    /**
     * Cancels the animator, drops all its listeners and nulls it, so the next startRotateAnim
     * builds a fresh one. It does nothing when no animator exists.
     */
    private void stopRotateAnim() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator.removeAllUpdateListeners();
            mValueAnimator.removeAllListeners();
            mValueAnimator = null;
        }
    }
}
