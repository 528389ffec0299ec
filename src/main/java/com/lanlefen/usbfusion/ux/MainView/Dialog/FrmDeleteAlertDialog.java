/*
 * Shows a small bottom-left popup holding one delete text that includes a count, with an arrow
 * view in its layout. Callers chain offset and count, attach a handler with onClick, then call
 * show. hidden, dismiss and isVisible all act on the same BaseDialog.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.BottomArrow;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.Locale;

public class FrmDeleteAlertDialog extends FrameHelper.AbsFrame {

    /**
     * Width in pixels, used both for the content layout and by getWidth, so callers can position
     * the popup.
     */
    private final int WIDTH = SizeUtils.dp2px(319);
    private BaseDialog mDialog;
    protected TextView mTvDelete;
    protected BottomArrow mArrow;

    public FrmDeleteAlertDialog(Activity activity) {
        super(activity);
        // Runs after super(activity) returns and hands mView to the dialog, so mView must already
        // be set at that point.
        initView();
    }

    private void initView() {
        mDialog = new BaseDialog(mActivity);
        // Fixed 319 by 123 dp content that slides in from the bottom, with no dim behind it.
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.BOTTOM|Gravity.LEFT)
                .animType(BaseDialog.AnimInType.BOTTOM)
                .contentView(mView,new ViewGroup.LayoutParams(WIDTH,SizeUtils.dp2px(123)))
                .dimAmount(0);
        mDialog.setEnableRemoteInput(true);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_delete_alert,null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvDelete = mView.findViewById(R.id.tvDelete);
        mArrow = (BottomArrow) findView(R.id.arrow);
        mArrow.setColor(ContextCompat.getColor(mActivity,R.color.white));
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {

    }

    public FrmDeleteAlertDialog offset(int offX,int offY){
        mDialog.offset(offX,offY);
        return this;
    }

    public FrmDeleteAlertDialog count(int count) {
        // The count is inserted into the note removal format using the default locale.
        mTvDelete.setText(String.format(Locale.getDefault(),mActivity.getString(R.string.format_remove_note),count));
        return this;
    }

    /**
     * The handler receives taps on the delete text only. Nothing here dismisses the popup.
     */
    public void onClick(View.OnClickListener l) {
        mTvDelete.setOnClickListener(l);
    }

    public void show() {
        mDialog.show();
    }

    public void hidden(){
        mDialog.hide();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public int getWidth() {
        return WIDTH;
    }

    public boolean isVisible(){
        return mDialog.isShowing();
    }
}
