/*
 * Contract for gallery image loading. Callers pass a context, a target ImageView, a source Uri and
 * the wanted size, and the implementation handles decoding and caching.
 */
package com.lanlefen.usbfusion.ux.Gallery.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadThumbnail(Context context, int resize, Drawable placeholder,
                       ImageView imageView, Uri uri);

    void loadGifThumbnail(Context context, int resize, Drawable placeholder,
                          ImageView imageView, Uri uri);

    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView,
                   Uri uri);

    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView,
                      Uri uri);

    /**
     * Tells callers whether the gif methods can play animation.
     */
    boolean supportAnimatedGif();
}
