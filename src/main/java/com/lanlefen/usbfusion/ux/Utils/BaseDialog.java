package com.lanlefen.usbfusion.ux.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog set up with chained calls: content view and size, gravity, x/y offset from that gravity,
 * dim amount and enter animation. Each setter changes the window at once, so calling offset() or
 * gravity() on a showing dialog moves it.
 * <p>
 * Back is ignored unless setDispatchBack(true) is called. Then an OnBackPressedListener that
 * returns true consumes it; otherwise the dialog is cancelled.
 * <p>
 * With setEnableRemoteInput(true), keys the dialog does not use (a keyboard or a presenter remote)
 * are handed on to the activity, so they keep working while the dialog is open.
 */
public class BaseDialog extends Dialog {

    public enum AnimInType {
        /**
         * slides in from the bottom edge
         */
        BOTTOM,
        /**
         * grows from the centre
         */
        CENTER
    }

    public interface OnBackPressedListener {
        /**
         * @return true when the back press has been handled and the dialog must stay
         */
        boolean onBackPressed();
    }

    private final Activity mActivity;
    private boolean mDispatchBack = false;
    private boolean mEnableRemoteInput = false;
    private OnBackPressedListener mOnBackPressedListener;

    /**
     * Uses the platform panel theme: floating, no frame, no minimum width, so the window takes
     * exactly the size given to contentView.
     */
    public BaseDialog(Activity activity) {
        this(activity, android.R.style.Theme_Panel);
    }

    public BaseDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content draws its own background; the window adds no frame or padding.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The window takes the width and height of params.
     */
    public BaseDialog contentView(View view, ViewGroup.LayoutParams params) {
        setContentView(view, params);
        getWindow().setLayout(params.width, params.height);
        return this;
    }

    public BaseDialog gravity(int gravity) {
        getWindow().setGravity(gravity);
        return this;
    }

    /**
     * x and y are pixels from the edges chosen by gravity (from the centre for centred axes).
     */
    public BaseDialog offset(int x, int y) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = x;
        lp.y = y;
        getWindow().setAttributes(lp);
        return this;
    }

    /**
     * 0 leaves what is behind undimmed, 1 makes it black.
     */
    public BaseDialog dimAmount(float amount) {
        getWindow().setDimAmount(amount);
        if (amount > 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return this;
    }

    public BaseDialog canceledOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public BaseDialog animType(AnimInType type) {
        getWindow().setWindowAnimations(type == AnimInType.BOTTOM
                ? android.R.style.Animation_InputMethod : android.R.style.Animation_Dialog);
        return this;
    }

    public BaseDialog setDispatchBack(boolean dispatchBack) {
        mDispatchBack = dispatchBack;
        return this;
    }

    public BaseDialog setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
        return this;
    }

    public void setEnableRemoteInput(boolean enable) {
        mEnableRemoteInput = enable;
    }

    @Override
    public void onBackPressed() {
        if (!mDispatchBack) {
            return;
        }
        if (mOnBackPressedListener != null && mOnBackPressedListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return mEnableRemoteInput && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && mActivity.dispatchKeyEvent(event);
    }
}
