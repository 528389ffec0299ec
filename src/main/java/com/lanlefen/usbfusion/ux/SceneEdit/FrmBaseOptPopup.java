/*
 * Base for small popups anchored at the top-left: a subclass supplies mView and calls buildDialog,
 * which wraps it in an undimmed, wrap-content BaseDialog that closes on an outside touch.
 * onDismiss, offset and show use mDialog directly, so buildDialog must run before them; dismiss
 * checks for null and acts only while the dialog is showing.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmBaseOptPopup extends FrameHelper.AbsFrame {

	protected BaseDialog mDialog;

	protected OnEventListener mListener;

	public FrmBaseOptPopup(Activity activity) {
		super(activity);
	}

	@Override
	protected void setupUiHandlers() {}

	@Override
	protected void setupUiEvents() {}

	@Override
	protected void setupStrings() {}

	protected void buildDialog() {
		/**
		 * 生成对话框
		 */
		mDialog = new BaseDialog(mActivity);
		mDialog.canceledOnTouchOutside(true)
				.gravity(Gravity.LEFT | Gravity.TOP)
				.contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
				.dimAmount(0.0f);

	}

	public void dismiss() {
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public void onEvent(OnEventListener l) {
		this.mListener = l;
	}

	public FrmBaseOptPopup onDismiss(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
		return this;
	}

	public FrmBaseOptPopup offset(int x, int y) {
		// The y offset passes through UIHelper.calShadowLayerY before it reaches the dialog.
		mDialog.offset(x, UIHelper.calShadowLayerY(y));
		return this;
	}

	public int getWidth() {
		// A fixed 270 dp in pixels, whatever mView measures.
		return SizeUtils.dp2px(270);
	}

	public void show() {
		mDialog.show();
	}

	public interface OnEventListener {
		public void onEvent(int id);
	}
}
