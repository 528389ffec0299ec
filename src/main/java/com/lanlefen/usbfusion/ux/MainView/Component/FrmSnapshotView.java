/*
 * Shows a single bitmap inside a bordered snapshot layout that the frame inflates for itself.
 * Callers hand it images through setImageBitmap once the image view has been looked up.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmSnapshotView extends FrameHelper.AbsFrame {

    private ImageView mImage;

    public FrmSnapshotView(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupViewGroup() {
        // Inflated with no parent, so the caller decides where to attach the view.
        mView = (ViewGroup) mFlater.inflate(R.layout.capture_item_snapshot_border,
                null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mImage = (ImageView)mView.findViewById(R.id.image);
    }

    @Override
    protected void setupUiEvents() {

    }

    public void setImageBitmap(Bitmap bitmap) {
        // FIT_XY stretches the bitmap to fill the view on both axes, ignoring its aspect ratio.
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setImageBitmap(bitmap);
    }
}
