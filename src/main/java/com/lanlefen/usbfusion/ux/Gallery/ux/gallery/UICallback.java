package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;

import java.util.ArrayList;

/**
 * What the album page reports to the view that hosts it.
 */
public interface UICallback {
    void onBackClicked();

    void onSelectedItemChanged(ArrayList<MediaItem> items);

    void onItemClicked(MediaItem item);
}
