/*
 * Shows a centred informational dialog with a title, a description and one cancel button that only
 * closes it. The dialog is built once in setupUiHandlers. title, subscribe and
 * canceledOnTouchOutside change it in place and return this for chaining.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmVersionWarningDialog extends FrameHelper.AbsFrame implements View.OnClickListener {

    private TextView mTvCancel;
    protected TextView mTvTitle;
    protected TextView mTvSubscribe;
    protected BaseDialog mDialog;
    private Runnable mRunnable;

    public FrmVersionWarningDialog(Activity activity) {
        super(activity);
    }


    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_version_alert, null);
    }


    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiHandlers() {
        mTvCancel = mView.findViewById(R.id.tvCancel);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mTvSubscribe = mView.findViewById(R.id.tvSubscribe);
        mTvCancel.setOnClickListener(this);
        mDialog = new BaseDialog(mActivity);
        // Unlike the record and rename dialogs, outside touches close this one by default; the
        // size is fixed at 253 by 230 dp converted to pixels.
        mDialog.canceledOnTouchOutside(true)
                .dimAmount(0.7f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(234 + 19), SizeUtils.dp2px(204f + 26)))
                .setDispatchBack(true);
        // Back presses close the dialog through dismiss().
        mDialog.setOnBackPressedListener(() -> {
            dismiss();
            return true;
        });
    }

    @Override
    protected void setupUiEvents() {
    }

    /**
     * The listener is forwarded without a null check, so it must not be null.
     */
    public FrmVersionWarningDialog onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(dialog);
            }
        });

        return this;
    }

    public FrmVersionWarningDialog onDelete(Runnable r) {
        mRunnable = r;
        return this;
    }

    public FrmVersionWarningDialog canceledOnTouchOutside(boolean cancel) {
        mDialog.canceledOnTouchOutside(cancel);
        return this;
    }

    public FrmVersionWarningDialog title(String title) {
        mTvTitle.setText(title);
        return this;
    }


    public FrmVersionWarningDialog subscribe(String subscribe) {
        mTvSubscribe.setText(subscribe);
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * Text set earlier through title and subscribe is kept between showings, since nothing here
     * resets it.
     */
    public void show() {
        mDialog.show();

    }

    public void dismiss() {
        mDialog.dismiss();
    }


    /**
     * Only the cancel view is given this listener in setupUiHandlers.
     */
    @Override
    public void onClick(View v) {
        if (v == mTvCancel) {
            dismiss();
        }
    }
}
