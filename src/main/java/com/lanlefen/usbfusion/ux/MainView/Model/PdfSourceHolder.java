/*
 * Manages one PDF preview row: bindInfo records which page index the row shows, setImageBitmap
 * draws that page into ivPreview scaled to fit, and destroy detaches the bitmap and resets the
 * index so a recycled row keeps neither.
 */
package com.lanlefen.usbfusion.ux.MainView.Model;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;

/**
 * PDF资源预览列表item
 */

public class PdfSourceHolder extends BaseViewHolder {

    private int mPosition;

    /**
     * @param view A view of itemView
     */
    public PdfSourceHolder(View view) {
        super(view);
    }

    public void bindInfo(int position) {
        mPosition = position;
    }

    public void setImageBitmap(Bitmap bitmap) {
        ImageView imageView = getView(R.id.ivPreview);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
    }

    public void destroy() {
        ImageView imageView = getView(R.id.ivPreview);
        imageView.setImageBitmap(null);
        mPosition = 0;
    }

    /**
     * After destroy this returns 0, the same value as a row bound to the first page.
     */
    public int getPdfPosition() {
        return  mPosition;
    }
}
