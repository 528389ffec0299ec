/*
 * Variant of the header toolbar item that inflates a horizontal layout. It can switch its
 * container and icon to wrap their content.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanlefen.usbfusion.R;

public class FrmHeaderToolHorizontalItem extends FrmHeaderToolItem {


    public FrmHeaderToolHorizontalItem(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_header_toolbar_horizontal, null);
    }

    /**
     * Sets the container width and the icon width and height to WRAP_CONTENT. The params are
     * changed in place without setLayoutParams, so the change shows on the next layout pass. The
     * casts need both views to sit inside RelativeLayouts.
     */
    public void convertSize()
    {
        RelativeLayout.LayoutParams mLayoutContainerLayoutParams = (RelativeLayout.LayoutParams) findView(R.id.layoutContainer).getLayoutParams();
        mLayoutContainerLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams mIvCoverLayoutParams = (RelativeLayout.LayoutParams) findView(R.id.ivItem).getLayoutParams();
        mIvCoverLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        mIvCoverLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    }
}
