/*
 * Header toolbar item that inflates an icon-and-text layout and keeps a resource id for a policy
 * icon. The id can be stored alone, or stored and applied as the icon background.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanlefen.usbfusion.R;

public class FrmHeaderVideoPolicyItem extends FrmHeaderToolItem {
    private ImageView mIv;
    /**
     * Holds whichever id was set last, through either setMPIconResId or setPIconResId.
     */
    private int mPIconResId;

    public int getMPIconResId() {
        return mPIconResId;
    }
    public void setMPIconResId(int res_id) {
        this.mPIconResId = res_id;
    }

    public FrmHeaderVideoPolicyItem(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_header_toolbar_iv_text, null);
    }

    /**
     * Unlike setMPIconResId, this also draws the id as the image view's background rather than its
     * image source.
     */
    public FrmHeaderVideoPolicyItem setPIconResId(int mPIconResId) {
        this.mPIconResId = mPIconResId;
        mIv.setBackgroundResource(mPIconResId);
        return this;
    }

    @Override
    protected void setupUiHandlers() {
        super.setupUiHandlers();
        mIv = (ImageView) mView.findViewById(R.id.ivItem);
    }


    @Override
    public void setSelected(boolean on) {
        mView.setSelected(on);
    }

}
