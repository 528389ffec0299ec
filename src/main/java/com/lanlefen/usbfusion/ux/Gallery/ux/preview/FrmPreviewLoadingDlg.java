/*
 * Shows a spinning loading image, either inside a BaseDialog or attached straight into a parent
 * ViewGroup. setupViewGroup inflates the layout into mView and finds the image that a
 * ValueAnimator turns through 360 degrees each second until it is cancelled. preloadDialog must
 * run before showDialog or dismissDialog, or they do nothing. addToParent and removeFromParent are
 * the other route: the parent is held only weakly and forgotten once the view is removed.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.lang.ref.WeakReference;

public class FrmPreviewLoadingDlg extends FrameHelper.AbsFrame {
    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.toast_album_load_pic, null);
        mIvLoad = (ImageView) findView(R.id.ivLoad);
    }

    @Override
    protected void setupUiHandlers() {

    }

    @Override
    protected void setupUiEvents() {

    }

    private ImageView mIvLoad;
    private ValueAnimator animator;
    private BaseDialog mDialog;
    private WeakReference<ViewGroup> mParent;

    public FrmPreviewLoadingDlg(Activity activity) {
        super(activity);
    }

    public void startRotationAnim() {
        // ofInt produces Integer values, which makes the int cast in the listener valid; a repeat
        // count of -1 is ValueAnimator.INFINITE, so only cancel stops it.
        animator = ValueAnimator.ofInt(0, 360);
        animator.setRepeatCount(-1);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // With the linear interpolator and a 1000 ms duration, the angle grows evenly, for
                // example to about 180 after half a second.
                int rotation = (int) animation.getAnimatedValue();
                if (mIvLoad != null) {
                    mIvLoad.setRotation(rotation);
                }
            }
        });
        animator.start();
    }
    public void stopRotationAnim() {
        if (animator != null) {
            // Cancel freezes the image at its current angle rather than resetting it.
            animator.cancel();
        }
    }

    public void preloadDialog() {
        mDialog = new BaseDialog(mActivity);
        // Outside touches do not close the dialog, and a dim amount of 0 leaves the screen behind
        // it undimmed.
        mDialog.canceledOnTouchOutside(false).gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).dimAmount(0f);
    }

    public void showDialog() {
        if (mDialog != null) {
            startRotationAnim();
            mDialog.show();
        }
    }

    public void dismissDialog() {
        if (mDialog != null) {
            stopRotationAnim();
            mDialog.dismiss();
            if (mParent != null) {
                mParent.clear();
                mParent = null;
            }
        }
    }

    public void addToParent(ViewGroup parent) {
        // The parent reference is replaced even when mView is already attached, in which case the
        // animation is not restarted.
        mParent = new WeakReference<>(parent);
        if (mView.getParent() == null) {
            parent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            startRotationAnim();
        }
    }

    public void removeFromParent() {
        // Both conditions must hold, so a view attached by other means or already removed is left
        // alone.
        if (mView.getParent() != null && mParent!= null) {
            stopRotationAnim();
            mParent.get().removeView(mView);
            mParent.clear();
            mParent = null;
        }
    }
}
