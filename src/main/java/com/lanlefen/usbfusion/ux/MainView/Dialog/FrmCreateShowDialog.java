/*
 * Reuses the rename dialog as a "create show" dialog: it relabels the title and confirm button,
 * and on each show enables confirm and calls filterShowName(true).
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.view.View;

import com.lanlefen.usbfusion.R;

/**
 * 新建Show弹窗
 */
public class FrmCreateShowDialog extends FrmRenameDialog implements View.OnClickListener {


    public FrmCreateShowDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupUiEvents() {
        mTvComplete.setText(R.string.strCreate);
        mTvTitle.setText(R.string.create_show);
    }

    @Override
    public void show() {
        super.show();
        mTvComplete.setEnabled(true);
        filterShowName(true);
    }
}
