/*
 * Centered confirmation dialog with a title, a description, Cancel and Delete. Callers set title,
 * subscribe and onDelete, then call show. Delete runs the stored action and then dismisses;
 * Cancel, the back key and, by default, outside taps only dismiss. The description is ellipsized
 * with EllipsizeUtils once its text view has been laid out, and isGlobalLayout records that this
 * has happened.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.EllipsizeUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

/**
 * 删除弹窗
 */
public class FrmDeleteDialog extends FrameHelper.AbsFrame implements View.OnClickListener {
    protected BaseDialog mDialog;
    private TextView mTvCancel;
    protected TextView mTvDelete;

    protected TextView mTvTitle;
    protected TextView mTvSubscribe;

    /**
     * The Delete action. When it is null, Delete only dismisses.
     */
    private Runnable mRunnable;
    /**
     * The latest description, kept so the layout listener can ellipsize it again.
     */
    private String mSubscribe;
    /**
     * Set to true on the first layout pass. Until then subscribe only sets the text and leaves
     * ellipsizing to the listener.
     */
    private boolean isGlobalLayout = false;


    public FrmDeleteDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_delete_item,null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvCancel = mView.findViewById(R.id.tvCancel);
        mTvDelete = mView.findViewById(R.id.tvDelete);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mTvSubscribe = mView.findViewById(R.id.tvSubscribe);
        mTvCancel.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);

        mDialog = new BaseDialog(mActivity);
        // 409 by 194 dp, with the background dimmed to 0.7.
        mDialog.canceledOnTouchOutside(true)
                .dimAmount(0.7f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(409), SizeUtils.dp2px(194)))
                .setDispatchBack(true);

        // Returning true marks the back press as handled after dismissing.
        mDialog.setOnBackPressedListener(() -> {
            dismiss();
            return true;
        });
        // The listener is never removed, so it re-ellipsizes mSubscribe on every layout pass, not
        // only the first.
        mTvSubscribe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                EllipsizeUtils.ellipsize(mTvSubscribe,mSubscribe);
                isGlobalLayout = true;
            }
        });
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
    }

    public FrmDeleteDialog onDismiss(DialogInterface.OnDismissListener dismissListener){
        // The given listener runs on every dismiss, including those from Cancel, Delete and the
        // back key.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissListener.onDismiss(dialog);
            }
        });
        return this;
    }

    public FrmDeleteDialog onDelete(Runnable runnable){
        mRunnable = runnable;
        return this;
    }

    public FrmDeleteDialog canceledOnTouchOutside(boolean b){
        mDialog.canceledOnTouchOutside(b);
        return this;
    }

    public FrmDeleteDialog title(String title){
        mTvTitle.setText(title);
        return this;
    }

    public FrmDeleteDialog subscribe(String subscribe){
        mSubscribe = subscribe;
        // Setting the text first means it shows even before layout. After layout it is ellipsized
        // right away instead of waiting for the next pass.
        mTvSubscribe.setText(subscribe);
        if(isGlobalLayout){
            EllipsizeUtils.ellipsize(mTvSubscribe,subscribe);
        }
        return this;
    }

    public boolean isShowing(){
        return mDialog.isShowing();
    }

    public void show(){
        mDialog.show();
    }

    public void dismiss(){
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if(v == mTvCancel){
            dismiss();
        }else if(v== mTvDelete){
            // The action runs before dismissing, so it executes while the dialog is still showing
            // and before any dismiss listener.
            if(mRunnable != null){
                mRunnable.run();
            }
            dismiss();
        }
    }
}
