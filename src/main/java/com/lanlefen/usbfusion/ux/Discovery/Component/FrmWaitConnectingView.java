/*
 * Shows a waiting panel inside the layout, with a connecting message, a cancel control and an icon
 * that spins while the panel is visible. show() makes the view visible and starts the rotation.
 * hidden() hides the view and releases the animator, so the next show() builds a new one.
 */
package com.lanlefen.usbfusion.ux.Discovery.Component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmWaitConnectingView extends FrameHelper.AbsFrame implements View.OnClickListener{

    private ImageView mIvConnecting;
    private TextView mTvConnecting;
    private TextView mTvCancel;
    private ValueAnimator mValueAnimator;

    public FrmWaitConnectingView(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView= (ViewGroup) mFlater.inflate(R.layout.layout_wait_connecting, null);
    }

    @Override
    protected void setupUiHandlers() {
        mIvConnecting = mView.findViewById(R.id.ivReconnecting);
        mTvConnecting = mView.findViewById(R.id.tvConnecting);
        mTvCancel = mView.findViewById(R.id.tvCancel);
    }

    @Override
    protected void setupUiEvents() {
        // Setting a listener makes the panel clickable, so taps on it are taken by the panel even
        // though onClick does nothing.
        mView.setOnClickListener(this);
    }

    @Override
    protected void setupStrings() {

    }


    public FrmWaitConnectingView server(String server) {
        mTvConnecting.setText(String.format(mActivity.getString(R.string.connecting_server), server));
        return this;
    }


    /**
     * Only the cancel text gets this listener. The panel is not hidden by the click unless the
     * listener calls hidden().
     */
    public FrmWaitConnectingView onCancel(View.OnClickListener onCancel) {
        mTvCancel.setOnClickListener(onCancel);
        return this;
    }

    @Override
    public void onClick(View v) {

    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
        startRotateAnim();
    }

    public void hidden() {
        mView.setVisibility(View.GONE);
        stopRotateAnim();
    }

    private void startRotateAnim() {
        // The null check makes repeated show() calls keep the one running animator instead of
        // starting a second.
        if (mValueAnimator == null) {
            // The angle runs from 0 to 359 degrees over 2000 ms on a linear curve and restarts
            // forever, so at 1000 ms the icon sits near 179.5 degrees.
            mValueAnimator = ValueAnimator.ofFloat(0, 359);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(2000);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    mIvConnecting.setRotation(progress);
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
     * Cancelling alone would leave the listeners attached. They are removed and the field is set
     * to null so that startRotateAnim builds a fresh animator next time.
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
