/*
 * Album variant of the delete alert. It inflates its own layout, keeps the arrow white and formats
 * the count with the album removal string instead of the note string.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.lanlefen.usbfusion.R;

import java.util.Locale;

/**
 * 删除相册弹窗
 */
public class FrmDeleteAlbumAlertDialog extends FrmDeleteAlertDialog {
    public FrmDeleteAlbumAlertDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_delete_album_alert,null);
    }

    @Override
    protected void setupUiHandlers() {
        super.setupUiHandlers();
        mArrow.setColor(ContextCompat.getColor(mActivity,R.color.white));
    }

    /**
     * The covariant return type keeps chained calls on the album type.
     */
    @Override
    public FrmDeleteAlbumAlertDialog count(int count) {
        mTvDelete.setText(String.format(Locale.getDefault(),mActivity.getString(R.string.format_remove_album),count));
        return this;
    }
}
