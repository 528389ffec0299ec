/*
 * Horizontal variant of the music toolbar item. It swaps in a horizontal layout and adds a toggle
 * for a dark cover and a click handler for the music area.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanlefen.usbfusion.R;

public class FrmHeaderMusicTooHorizontallItem extends FrmHeaderMusicToolItem {
    private ImageView mIvItem;

    public FrmHeaderMusicTooHorizontallItem(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_music_header_toolbar_horizontal, null);
        mIvItem = (ImageView) findView(R.id.ivItem);
    }

    public FrmHeaderMusicTooHorizontallItem showBlackCover(boolean show) {
        // The cover is a separate view, so toggling it leaves the item image unchanged.
        findView(R.id.ivCover).setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public void setOnClick(View.OnClickListener onClick) {
        // The listener is set on the layoutMusic child, so only that area responds to clicks.
        findView(R.id.layoutMusic).setOnClickListener(onClick);
    }
}
