/*
 * Header toolbar item that only inflates a text-style layout and takes all its behavior from the
 * base item.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.ViewGroup;

import com.lanlefen.usbfusion.R;

public class FrmHeaderToolTextItem extends FrmHeaderToolItem {


    public FrmHeaderToolTextItem(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_header_toolbar_text, null);
    }

}
