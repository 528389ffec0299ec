/*
 * Keeps FrmDeleteDialog's behavior and only swaps in the dialog_cancel_edit_item layout when the
 * view is built.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.view.ViewGroup;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteDialog;

public class FrmCancelEditDialog extends FrmDeleteDialog {
    public FrmCancelEditDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        this.mView = (ViewGroup) this.mFlater.inflate(R.layout.dialog_cancel_edit_item, null);
    }
}
