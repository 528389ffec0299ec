package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.app.Activity;

import com.lanlefen.usbfusion.ux.Gallery.ux.preview.FrmPreviewLoadingDlg;

/**
 * The player's loading spinner; it is the preview's spinner under the player's name.
 */
public class FrmVideoPlayLoadingDlg extends FrmPreviewLoadingDlg {
    public FrmVideoPlayLoadingDlg(Activity activity) {
        super(activity);
    }
}
