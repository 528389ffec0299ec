/*
 * Toolbar item for the "more" menu, inflating its own common layout. It can switch its container
 * and icon to wrap their content.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanlefen.usbfusion.R;

public class FrmMoreMenuItem extends FrmHeaderToolItem {

    public FrmMoreMenuItem(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_more_menu_toolbar_common, null);
    }

    /**
     * Sets the container width and the icon width and height to WRAP_CONTENT. The params are
     * edited in place, so the change appears on the next layout pass. Both views must have
     * RelativeLayout params for the casts to hold.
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
