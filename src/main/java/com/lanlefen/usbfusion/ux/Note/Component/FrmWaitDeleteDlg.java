/*
 * Shows a waiting layout with a loading image and optional info text, either inside a modal
 * BaseDialog or attached directly to a host ViewGroup. preloadDialog must run before showDialog,
 * which otherwise does nothing. dismissDialog also drops any stored parent. The parent is held
 * only through a weak reference, so this frame does not keep a host view alive.
 */
package com.lanlefen.usbfusion.ux.Note.Component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.lang.ref.WeakReference;

public class FrmWaitDeleteDlg extends FrameHelper.AbsFrame {
    private ImageView mIvLoad;
    private BaseDialog mDialog;
    private WeakReference<ViewGroup> mParent;
    private TextView tvInfo;

    public FrmWaitDeleteDlg(Activity act) {
        super(act);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.toast_wait_delete_scenes, null);
        mIvLoad = (ImageView) findView(R.id.ivLoad);
        tvInfo = (TextView) findView(R.id.tvInfo);
    }

    protected void setupStrings() {}

    protected void setupUiHandlers() {}

    protected void setupUiEvents() {}

    /**
     * Returns this so the call can be chained, for example right after construction.
     */
    public FrmWaitDeleteDlg showText(boolean show) {
        tvInfo.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public void preloadDialog() {
        mDialog = new BaseDialog(mActivity);
        // Touches outside the dialog do not cancel it, the content is laid out to fill it, and the
        // background is dimmed.
        mDialog.canceledOnTouchOutside(false).gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .dimAmount(0.3f);
    }

    public void showDialog() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            if (mParent != null) {
                mParent.clear();
                mParent = null;
            }
        }
    }

    public void addToParent(ViewGroup parent) {
        mParent = new WeakReference<>(parent);
        // Skips adding when the view is already attached, because adding a view that has a parent
        // throws.
        if (mView.getParent() == null) {
            parent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void removeFromParent() {
        // Clears the weak reference after detaching, so a second call finds mParent null and does
        // nothing.
        if (mView.getParent() != null && mParent != null) {
            mParent.get().removeView(mView);
            mParent.clear();
            mParent = null;
        }
    }
}
